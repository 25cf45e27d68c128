// Stand-in for the host platform's request context: the user and org from the data file's @context.
package kd.bos.context;

import standin.Host;

public final class RequestContext {
    private RequestContext() {
    }

    public static RequestContext get() {
        return new RequestContext();
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getCurrUserId() {
        return Host.get().context().getLongValue("userId");
    }
}
