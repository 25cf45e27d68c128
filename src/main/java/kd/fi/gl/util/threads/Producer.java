package kd.fi.gl.util.threads;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 生产者: makes the tasks of a job and puts them in the queue that a {@link Consumer} works off.
 * When it has made them all (or fails), it is done; a failure aborts the job.
 */
@SuppressWarnings("rawtypes")
public abstract class Producer implements Runnable {

    private static final Log LOG = LogFactory.getLog(Producer.class);

    protected final BlockingQueue<Callable> taskQueue;
    protected final String taskIdentifier;
    protected final AtomicBoolean isAbort;
    private volatile boolean done;
    private Consumer consumer;

    protected Producer(BlockingQueue<Callable> taskQueue, String taskIdentifier, AtomicBoolean isAbort) {
        this.taskQueue = taskQueue;
        this.taskIdentifier = taskIdentifier;
        this.isAbort = isAbort;
    }

    public void setConsumer(Consumer consumer) {
        this.consumer = consumer;
    }

    public Consumer getConsumer() {
        return consumer;
    }

    /** Whether all tasks are in the queue (or the job stopped). */
    public boolean isDone() {
        return done;
    }

    @Override
    public final void run() {
        try {
            produce();
        } catch (Exception e) {
            isAbort.set(true);
            LOG.error(taskIdentifier + " producer failed: " + e.getMessage(), e);
        } finally {
            done = true;
        }
    }

    /** Makes the tasks, handing each to {@link #submit}. */
    protected abstract void produce() throws Exception;

    /** Puts a task in the queue, waiting while it is full; nothing once the job is aborted. */
    protected void submit(Callable task) throws InterruptedException {
        while (!isAbort.get() && !taskQueue.offer(task, 100, TimeUnit.MILLISECONDS)) {
            // the consumer is still working off the queue
        }
    }
}
