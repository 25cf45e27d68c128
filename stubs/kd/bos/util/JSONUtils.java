// Stand-in for the host platform's JSON helper, on fastjson.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;

public final class JSONUtils {
    private JSONUtils() {
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}
