// Stand-in for the host platform's thread pool: a task runs at once, in the caller, and its future is done.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class ThreadPool {
    private final String name;

    public ThreadPool(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public <T> Future<T> submit(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        future.run();
        return future;
    }

    public void execute(Runnable task) {
        task.run();
    }
}
