// Stand-in for the sibling finance app's debug text: an object as JSON.
package kd.fi.bd.util;

import com.alibaba.fastjson.JSON;

public final class DebugTraceHelper {
    private DebugTraceHelper() {
    }

    public static String toString(Object o) {
        return JSON.toJSONString(o);
    }
}
