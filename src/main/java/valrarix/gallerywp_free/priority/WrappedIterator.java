/*
 * Adapts the queue's iterator over ElementHolder wrappers so callers receive the items themselves;
 * hasNext and remove go straight to the underlying list iterator.
 */
package valrarix.gallerywp_free.priority;

import java.util.Iterator;

class WrappedIterator<E>
    implements Iterator<E>
{
    final OrderedBlockingQueue queue;
    private final Iterator delegate;

    public WrappedIterator(final OrderedBlockingQueue queue, final Iterator iterator) {
        this.queue = queue;
        this.delegate = iterator;
    }

    public boolean hasNext() {
        return this.delegate.hasNext();

    }

    public E next() {
        return (E)((ElementHolder) this.delegate.next()).item;
    }

    public void remove() {
        this.delegate.remove();
    }
}
