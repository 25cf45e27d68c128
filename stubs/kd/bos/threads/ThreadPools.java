// Stand-in for the host platform's thread pools. A pool runs its tasks at once in the caller; a task
// started "once" gets its own thread at once, because its caller may wait on it (producer and
// consumer of a bounded queue).
package kd.bos.threads;

import kd.bos.context.OperationContext;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(name);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task, OperationContext context) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }
}
