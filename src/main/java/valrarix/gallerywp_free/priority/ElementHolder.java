/*
 * Pairs a queued item with the priority and sequence that OrderedBlockingQueue sorts by. The
 * values are copied from a PriorityFutureTask each time refreshKey runs, and a null item gets
 * priority -1 and sequence 0.
 */
package valrarix.gallerywp_free.priority;

class ElementHolder<E>
{
    public final E item;
    public int priority;
    public long sequence;
    final OrderedBlockingQueue owner;

    public ElementHolder(final OrderedBlockingQueue queue, final Object obj) {
        this.owner = queue;
        this.item = (E) obj;
        this.refreshKey();
    }

    public void refreshKey() {
        if (this.item != null) {
            // Items that are not a PriorityFutureTask keep the field defaults of 0 and 0.
            if (this.item instanceof PriorityFutureTask) {
                this.priority = ((PriorityFutureTask)this.item).getPriority();
                this.sequence = ((PriorityFutureTask)this.item).getSequence();
            }
        }
        else {
            this.priority = -1;
            this.sequence = 0L;
        }
    }
}
