/*
 * Wraps a Runnable or Callable as a FutureTask that carries a priority and sequence guarded by its
 * own monitor. While the task is queued, the queue records itself as owner, and updateOrder uses
 * that link to mark the queue dirty so the next head read re-sorts.
 */
package valrarix.gallerywp_free.priority;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class PriorityFutureTask<T>
    extends FutureTask<T>
{
    private long sequence;
    private int priority;
    private OrderedBlockingQueue<?> owner;

    public PriorityFutureTask(final Runnable runnable, final T result) {
        super(runnable, result);
        this.owner = null;
        // Values come from a Prioritized runnable; any other runnable, and every Callable, gets -1
        // and 0.
        if (runnable != null && runnable instanceof Prioritized) {
            this.priority = ((Prioritized) runnable).getPriority();
            this.sequence = ((Prioritized) runnable).getSequence();
        }
        else {
            this.priority = -1;
            this.sequence = 0L;
        }
    }

    public PriorityFutureTask(final Callable<T> callable) {
        super(callable);
        this.owner = null;
        this.priority = -1;
        this.sequence = 0L;
    }

    public synchronized int getPriority() {
        return this.priority;
    }

    public void updateOrder(final int priority, final long sequence) {
        final OrderedBlockingQueue owner;
        final boolean changed;
        synchronized (this) {
            changed = (this.priority != priority || this.sequence != sequence);
            owner = this.owner;
            this.priority = priority;
            this.sequence = sequence;
        }
        // markDirty runs after the task monitor is released, so this method never holds it while
        // taking the queue lock. Unchanged values, or no owner, skip the call.
        if (changed && owner != null) {
            owner.markDirty();
        }
    }

    public void setOwner(final OrderedBlockingQueue<?> owner) {
        this.owner = owner;
    }

    public synchronized long getSequence() {
        return this.sequence;
    }
}
