/*
 * A Runnable that supplies the priority and sequence PriorityFutureTask copies when it wraps it.
 */
package valrarix.gallerywp_free.priority;

public interface Prioritized extends Runnable
{
    int getPriority();

    long getSequence();
}
