// Stand-in for the host platform's thread pools. A pool runs its tasks at once in the caller; a task
// started "once" gets its own thread at once, because its caller may wait on it (producer and
// consumer of a bounded queue); the runner waits for those threads at the end of the command that
// started them (awaitStarted), so that what a background job prints comes before the next command.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.OperationContext;

public final class ThreadPools {
    private static final List<Thread> STARTED = new ArrayList<>();

    private ThreadPools() {
    }

    /** Waits for the threads started so far to end. */
    public static void awaitStarted() {
        List<Thread> started;
        synchronized (STARTED) {
            started = new ArrayList<>(STARTED);
            STARTED.clear();
        }
        for (Thread t : started) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(name);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task, OperationContext context) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        synchronized (STARTED) {
            STARTED.add(t);
        }
        t.start();
    }
}
