/*
 * Runs tasks on a ThreadPoolExecutor whose queue is an OrderedBlockingQueue, wrapping tasks in
 * PriorityFutureTask so the queue can read their priority and sequence. submit and the invoke
 * methods go through newTaskFor, but a plain Runnable given to execute enters the queue unwrapped
 * and is held at priority 0 and sequence 0.
 */
package valrarix.gallerywp_free.priority;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityExecutor
    extends ThreadPoolExecutor
{
    public PriorityExecutor(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime, final TimeUnit unit, final OrderedBlockingQueue<Runnable> q) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, q);
    }

    /**
     * Fixed-size pool with one thread per available processor and an unbounded queue.
     */
    public static PriorityExecutor createDefault() {
        final int nCpuCount = Runtime.getRuntime().availableProcessors();
        return new PriorityExecutor(nCpuCount, nCpuCount, 0L, TimeUnit.MILLISECONDS, new OrderedBlockingQueue<Runnable>());
    }

    protected <T> RunnableFuture<T> newTaskFor(final Runnable runnable, final T value) {
        return new PriorityFutureTask<T>(runnable, value);
    }

    protected <T> RunnableFuture<T> newTaskFor(final Callable<T> callable) {
        return new PriorityFutureTask<T>(callable);
    }
}
