// Stand-in for the host platform's operation context, handed to tasks started on other threads.
package kd.bos.context;

public final class OperationContext {
    private OperationContext() {
    }

    public static OperationContext get() {
        return new OperationContext();
    }
}
