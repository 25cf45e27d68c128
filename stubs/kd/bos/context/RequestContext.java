// Stand-in for the host platform's request context: the user and org from the data file's @context.
package kd.bos.context;

import kd.bos.lang.Lang;
import standin.Host;

public final class RequestContext {
    private static int nextRequest;

    private final String requestId = String.valueOf(++nextRequest);

    private RequestContext() {
    }

    public static RequestContext get() {
        return new RequestContext();
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Sets the context on this thread: in the stand-in every thread sees the one host's context. */
    public static RequestContext copyAndSet(RequestContext context) {
        return context;
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getCurrUserId() {
        return Host.get().context().getLongValue("userId");
    }

    public long getOrgId() {
        return Host.get().context().getLongValue("orgId");
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }

    public String getRequestId() {
        return requestId;
    }
}
