package kd.fi.gl.util;

import kd.bos.context.RequestContext;

/**
 * 上下文工具: the current request's user.
 */
public class ContextUtil {

    private ContextUtil() {
    }

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
