package kd.fi.gl.util.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 消费者: works off the tasks a {@link Producer} queues, on a number of threads, until the
 * producer is done and the queue empty (or a task fails, which aborts the job). A task that returns
 * a number adds it to the items handled. The finish latch opens when all tasks have ended.
 */
@SuppressWarnings("rawtypes")
public class Consumer implements Runnable {

    private static final Log LOG = LogFactory.getLog(Consumer.class);

    private final BlockingQueue<Callable> taskQueue;
    private final String taskIdentifier;
    private final int threadParallelism;
    private final Producer producer;
    private final AtomicBoolean isAbort;
    private final CountDownLatch finishLatch = new CountDownLatch(1);
    private final AtomicLong totalHandleItemCnt = new AtomicLong();

    public Consumer(BlockingQueue<Callable> taskQueue, String taskIdentifier, int threadParallelism, Producer producer,
            AtomicBoolean isAbort) {
        this.taskQueue = taskQueue;
        this.taskIdentifier = taskIdentifier;
        this.threadParallelism = threadParallelism;
        this.producer = producer;
        this.isAbort = isAbort;
    }

    @Override
    public void run() {
        ExecutorService workers = Executors.newFixedThreadPool(Math.max(threadParallelism, 1));
        List<Future<?>> running = new ArrayList<>();
        try {
            while (!isAbort.get()) {
                Callable task = taskQueue.poll(100, TimeUnit.MILLISECONDS);
                if (task != null) {
                    running.add(workers.submit(() -> handle(task)));
                } else if (producer.isDone() && taskQueue.isEmpty()) {
                    break;
                }
            }
            for (Future<?> future : running) {
                future.get();
            }
        } catch (Exception e) {
            isAbort.set(true);
            LOG.error(taskIdentifier + " consumer failed: " + e.getMessage(), e);
        } finally {
            workers.shutdown();
            finishLatch.countDown();
        }
    }

    private void handle(Callable task) {
        if (isAbort.get()) {
            return;
        }
        try {
            Object handled = task.call();
            if (handled instanceof Number) {
                totalHandleItemCnt.addAndGet(((Number) handled).longValue());
            }
        } catch (Exception e) {
            isAbort.set(true);
            LOG.error(taskIdentifier + " task failed: " + e.getMessage(), e);
        }
    }

    /** Opens when every task has ended. */
    public CountDownLatch getFinishLatch() {
        return finishLatch;
    }

    /** The items the tasks handled, as they reported them. */
    public long getTotalHandleItemCnt() {
        return totalHandleItemCnt.get();
    }
}
