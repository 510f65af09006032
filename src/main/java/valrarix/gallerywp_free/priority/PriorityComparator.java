/*
 * Orders ElementHolder objects by their cached priority alone, ascending, and treats equal
 * priorities as equal whatever their sequence; sortEntries relies on this when it binary-searches
 * its priority-sorted blocks.
 */
package valrarix.gallerywp_free.priority;

import java.util.Comparator;

class PriorityComparator
    implements Comparator
{
    final OrderedBlockingQueue queue;

    PriorityComparator(final OrderedBlockingQueue queue) {
        this.queue = queue;
    }

    public int comparePriority(final ElementHolder h1, final ElementHolder h2) {
        return (h1.priority > h2.priority) ? 1 : ((h1.priority < h2.priority) ? -1 : 0);
    }

    public int compare(final Object object1, final Object object2) {
        return this.comparePriority((ElementHolder) object1, (ElementHolder) object2);
    }
}
