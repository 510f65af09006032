/*
 * Implements a BlockingQueue whose items sit in a list of ElementHolder wrappers guarded by one
 * private lock object, and calls that add or remove items call notifyAll to wake blocked take,
 * put, offer and timed poll calls. Inserting marks the order dirty, and methods that read the head
 * or export the items call sortEntries first, so several changes cost one sort on the next such
 * read. While a PriorityFutureTask is queued, this queue is recorded as its owner, so updateOrder
 * on the task can mark the queue dirty; the link is cleared when the item leaves. add, offer and
 * put never queue an item equal to one already present.
 */
package valrarix.gallerywp_free.priority;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class OrderedBlockingQueue<T>
    implements BlockingQueue<T>
{
    /**
     * A negative value means unbounded; the constructor shown sets -1.
     */
    private final int capacity;
    private final ArrayList<ElementHolder> entries;
    /**
     * Set when an item is appended or a queued task's order changes, and cleared by sortEntries
     * and clear. Removals leave it alone because taking items out keeps the rest in order.
     */
    private boolean dirty;
    /**
     * Monitor for list access, and the object that blocking methods wait on and notify.
     */
    private final Object lock;

    public OrderedBlockingQueue() {
        this.lock = new Object();
        this.dirty = false;
        this.entries = new ArrayList<ElementHolder>();
        this.capacity = -1;
    }

    // Rebuilds the entry order from each holder's priority and sequence, only when marked dirty.
    private void sortEntries() {
        // Callers hold the lock; a clean list returns at once, so repeated head reads between
        // changes do no sorting work.
        if (!this.dirty) {
            return;
        }
        this.dirty = false;
        // Each block is a list kept in ascending priority with at most one holder per priority
        // value; the blocks are written back in order into entries at the end.
        final ArrayList<ArrayList<ElementHolder>> blocks = new ArrayList<ArrayList<ElementHolder>>();
        // The comparator looks only at priority, so the binary searches below find a holder of
        // equal priority whatever its sequence.
        final PriorityComparator comparer = new PriorityComparator(this);
        for (int i = 0; i < this.entries.size(); ++i) {
            ElementHolder curItem = this.entries.get(i);
            // Re-reads the task's current priority and sequence, so values changed through
            // updateOrder take effect here.
            curItem.refreshKey();
            ElementHolder nextItem;
            // Offers the holder to each block in turn. On each continue, the for update moves to
            // the next block carrying nextItem, which is the same holder, a displaced holder, or
            // null once placed.
            for (int j = 0; j < blocks.size() && curItem != null; ++j, curItem = nextItem) {
                final ArrayList<ElementHolder> curList = blocks.get(j);
                final int nIndex = Collections.binarySearch(curList, curItem, comparer);
                // This block already holds a holder with this priority, and the one with the
                // higher sequence keeps the slot.
                if (nIndex > -1) {
                    nextItem = curList.get(nIndex);
                    if (nextItem.sequence < curItem.sequence) {
                        // When the match is the block head, the new holder opens its own block
                        // just before this one instead of replacing it, and the nulled nextItem
                        // ends the search. Example: at priority 1, sequences 3 then 5 give blocks
                        // [5],[3], and the input order 5 then 3 gives the same result.
                        if (nIndex == 0) {
                            final ArrayList<ElementHolder> newList = new ArrayList<ElementHolder>();
                            blocks.add(j, newList);
                            ++j;
                            newList.add(curItem);
                            nextItem = null;
                            continue;
                        }
                        // Otherwise the holder replaces the match only if the block head also has
                        // a lower sequence, and the displaced holder moves on to the next block.
                        if (curList.get(0).sequence < curItem.sequence) {
                            curList.set(nIndex, curItem);
                            continue;
                        }
                    }
                }
                else {
                    // No equal priority was found; binarySearch returned minus the insertion point
                    // minus one, so ~nIndex is the insertion point.
                    final ElementHolder headItem = curList.get(0);
                    // The holder joins this block if its priority is above the head's or its
                    // sequence is below the head's; otherwise it tries the next block.
                    if (headItem.priority < curItem.priority) {
                        curList.add(~nIndex, curItem);
                        nextItem = null;
                        continue;
                    }
                    if (headItem.sequence > curItem.sequence) {
                        curList.add(~nIndex, curItem);
                        nextItem = null;
                        continue;
                    }
                }
                // No place in this block, so the same holder goes on to the next one.
                nextItem = curItem;
            }
            // A holder that no block took starts a new block at the end.
            if (curItem != null) {
                final ArrayList<ElementHolder> newList = new ArrayList<ElementHolder>();
                blocks.add(newList);
                newList.add(curItem);
            }
        }
        // Second pass: a holder whose sequence is below the head sequence of some later block is
        // pulled out and pushed down from that block, using the same swap of equal priorities by
        // sequence.
        for (int i = 0; i < blocks.size(); ++i) {
            final ArrayList<ElementHolder> curList = blocks.get(i);
            for (int j = 0; j < curList.size(); ++j) {
                ElementHolder curItem = curList.get(j);
                int k = i + 1;
                while (k < blocks.size()) {
                    final ElementHolder otherItem = blocks.get(k).get(0);
                    if (curItem.sequence >= otherItem.sequence) {
                        ++k;
                        continue;
                    }
                    // --j keeps the index on the element that slid into this slot.
                    curList.remove(j);
                    --j;
                    while (curItem != null && k < blocks.size()) {
                        final ArrayList<ElementHolder> nextList = blocks.get(k);
                        final int nNextIndex = Collections.binarySearch(nextList, curItem, comparer);
                        // Equal priority found: the higher sequence stays, and the other holder
                        // continues to the following block.
                        if (nNextIndex > -1) {
                            ElementHolder nextItem = nextList.get(nNextIndex);
                            if (nextItem.sequence < curItem.sequence) {
                                nextList.set(nNextIndex, curItem);
                            }
                            else {
                                nextItem = curItem;
                            }
                            ++k;
                            curItem = nextItem;
                            continue;
                        }
                        // No equal priority, so the holder is inserted in priority order and
                        // placement ends.
                        nextList.add(~nNextIndex, curItem);
                        curItem = null;
                    }
                    // A holder still unplaced after the last block becomes a new final block.
                    if (curItem != null) {
                        final ArrayList<ElementHolder> newList = new ArrayList<ElementHolder>();
                        blocks.add(newList);
                        newList.add(curItem);
                    }
                    break;
                }
                // An emptied block is dropped and i steps back so the next block is not skipped.
                if (curList.size() == 0) {
                    blocks.remove(i);
                    --i;
                }
            }
        }
        // The blocks hold exactly the original holders, so overwriting entries in block order
        // keeps its size. The first block's first holder becomes the head that poll and peek read.
        int index = 0;
        for (int k = 0; k < blocks.size(); ++k) {
            final ArrayList<ElementHolder> block = blocks.get(k);
            for (int l = 0; l < block.size(); ++l) {
                this.entries.set(index, block.get(l));
                ++index;
            }
        }
    }

    /**
     * Called through PriorityFutureTask.updateOrder when a queued task's values change; the new
     * order is computed on the next head read.
     */
    public void markDirty() {
        synchronized (this.lock) {
            this.dirty = true;
        }
    }

    /**
     * Callers hold the lock. Registering this queue as owner lets the task mark it dirty later,
     * and a new entry always dirties the order because it is appended at the end.
     */
    protected void appendEntry(final T obj) {
        this.entries.add(new ElementHolder(this, obj));
        if (obj instanceof PriorityFutureTask) {
            ((PriorityFutureTask)obj).setOwner(this);
        }
        this.dirty = true;
    }

    /**
     * Returns false for an item equal to one already queued; a null item throws
     * NullPointerException before the lock is taken.
     */
    public boolean add(final T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        synchronized (this.lock) {
            if (!this.contains(obj)) {
                if (this.capacity > -1 && this.entries.size() >= this.capacity) {
                    throw new IllegalStateException();
                }
                this.appendEntry(obj);
                // Wakes take and timed poll calls waiting for an item.
                this.lock.notifyAll();
                return true;
            }
            return false;
        }
    }

    /**
     * Unlike add, this skips duplicates and items past capacity instead of throwing, and waiters
     * are woken once after the loop.
     */
    public boolean addAll(final Collection<? extends T> collection) {
        synchronized (this.lock) {
            boolean added = false;
            for (final T obj : collection) {
                if (!this.contains(obj) && (this.capacity < 0 || this.entries.size() < this.capacity)) {
                    this.appendEntry(obj);
                    added = true;
                }
            }
            if (added) {
                this.lock.notifyAll();
            }
            return added;
        }
    }

    /**
     * Callers hold the lock. Removes the first holder whose item equals obj and drops the task's
     * owner link, so a later updateOrder on that task no longer touches this queue. The remaining
     * order stays valid, so dirty is not set.
     */
    protected boolean removeEntry(final Object obj) {
        final int nIndex = this.indexOf(obj);
        if (nIndex > -1) {
            final ElementHolder holder = this.entries.get(nIndex);
            if (holder.item instanceof PriorityFutureTask) {
                ((PriorityFutureTask)holder.item).setOwner(null);
            }
            this.entries.remove(nIndex);
            return true;
        }
        return false;
    }

    /**
     * Linear scan by equals; a null argument gives -1.
     */
    protected int indexOf(final Object obj) {
        if (obj == null) {
            return -1;
        }
        for (int i = 0; i < this.entries.size(); ++i) {
            if (obj.equals(this.entries.get(i).item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With nothing left to sort, dirty is reset; waiters are woken only if something was removed.
     */
    public void clear() {
        synchronized (this.lock) {
            final boolean removed = this.entries.size() > 0;
            for (final ElementHolder holder : this.entries) {
                if (holder.item instanceof PriorityFutureTask) {
                    ((PriorityFutureTask)holder.item).setOwner(null);
                }
            }
            this.entries.clear();
            this.dirty = false;
            if (removed) {
                this.lock.notifyAll();
            }
        }
    }

    public boolean contains(final Object obj) {
        synchronized (this.lock) {
            return this.indexOf(obj) > -1;
        }
    }

    /**
     * A null collection gives false, and an empty one gives true.
     */
    public boolean containsAll(final Collection<?> collection) {
        boolean exists = collection != null;
        if (exists) {
            synchronized (this.lock) {
                for (final Object obj : collection) {
                    exists = this.contains(obj);
                    if (!exists) {
                        break;
                    }
                }
            }
        }
        return exists;
    }

    /**
     * A null target returns 0. Otherwise items move from the head one at a time, with task owners
     * cleared, until the queue is empty.
     */
    public int drainTo(final Collection<? super T> collection) {
        int removeCount = 0;
        if (collection == null) {
            return removeCount;
        }
        synchronized (this.lock) {
            // Drains in priority order, as poll does.
            this.sortEntries();
            for (removeCount = 0; this.entries.size() > 0; ++removeCount) {
                final ElementHolder holder = this.entries.get(0);
                if (holder.item instanceof PriorityFutureTask) {
                    ((PriorityFutureTask)holder.item).setOwner(null);
                }
                this.entries.remove(0);
                collection.add((T) holder.item);
            }
            if (removeCount > 0) {
                this.lock.notifyAll();
            }
        }
        return removeCount;
    }

    /**
     * Works like drainTo above but stops after nCount items; a non-positive count returns 0
     * without locking.
     */
    public int drainTo(final Collection<? super T> collection, final int nCount) {
        int removeCount = 0;
        if (collection == null || nCount <= 0) {
            return removeCount;
        }
        synchronized (this.lock) {
            this.sortEntries();
            removeCount = 0;
            while (this.entries.size() > 0) {
                final ElementHolder holder = this.entries.get(0);
                if (holder.item instanceof PriorityFutureTask) {
                    ((PriorityFutureTask)holder.item).setOwner(null);
                }
                this.entries.remove(0);
                collection.add((T) holder.item);
                ++removeCount;
                if (removeCount >= nCount) {
                    break;
                }
            }
            if (removeCount > 0) {
                this.lock.notifyAll();
            }
        }
        return removeCount;
    }

    /**
     * Throws NoSuchElementException when empty, whereas peek returns null.
     */
    public T element() {
        synchronized (this.lock) {
            if (this.entries.size() == 0) {
                throw new NoSuchElementException();
            }
            this.sortEntries();
            return (T)this.entries.get(0).item;
        }
    }

    public boolean isEmpty() {
        synchronized (this.lock) {
            return this.entries.isEmpty();
        }
    }

    /**
     * Walks the holders in stored order, which matches the sorted order only if nothing dirtied
     * the list since the last sort. The lock is not taken here, and removal through the iterator
     * neither clears a task's owner nor wakes waiters.
     */
    public Iterator<T> iterator() {
        return new WrappedIterator<T>(this, this.entries.iterator());
    }

    /**
     * Returns false instead of throwing when the item is already queued or the queue is full.
     */
    public boolean offer(final T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        synchronized (this.lock) {
            if (!this.contains(obj) && (this.capacity <= -1 || this.entries.size() < this.capacity)) {
                this.appendEntry(obj);
                this.lock.notifyAll();
                return true;
            }
            return false;
        }
    }

    /**
     * Returns false at once for an item already queued. After a failed offer, it waits once for up
     * to the timeout in milliseconds, then makes one more offer and returns that result even if
     * woken early.
     */
    public boolean offer(final T obj, final long timeout, final TimeUnit timeUnit) throws InterruptedException {
        synchronized (this.lock) {
            if (!this.contains(obj)) {
                if (this.offer(obj)) {
                    return true;
                }
                this.lock.wait(timeUnit.toMillis(timeout));
                return this.offer(obj);
            }
            return false;
        }
    }

    /**
     * Returns null when empty, and sorts first so the head reflects any pending change.
     */
    public T peek() {
        synchronized (this.lock) {
            T retVal = null;
            if (this.entries.size() > 0) {
                this.sortEntries();
                retVal = (T)this.entries.get(0).item;
            }
            return retVal;
        }
    }

    /**
     * Returns null when empty; otherwise removes the sorted head and wakes blocked put and offer
     * calls.
     */
    public T poll() {
        synchronized (this.lock) {
            Object obj = null;
            if (this.entries.size() > 0) {
                this.sortEntries();
                final ElementHolder holder = this.entries.get(0);
                if (holder.item instanceof PriorityFutureTask) {
                    ((PriorityFutureTask)holder.item).setOwner(null);
                }
                this.entries.remove(0);
                this.lock.notifyAll();
                obj = holder.item;
            }
            return (T)obj;
        }
    }

    public T poll(final long timeout, final TimeUnit timeUnit) throws InterruptedException {
        synchronized (this.lock) {
            Object obj = null;
            if (this.entries.size() > 0) {
                this.sortEntries();
                final ElementHolder holder = this.entries.get(0);
                if (holder.item instanceof PriorityFutureTask) {
                    ((PriorityFutureTask)holder.item).setOwner(null);
                }
                this.entries.remove(0);
                this.lock.notifyAll();
                obj = holder.item;
            }
            else {
                // Waits until an item comes or the timeout has passed; a timeout under a millisecond
                // does not wait, and a wake-up with nothing queued waits out the rest.
                final long deadline = System.nanoTime() + timeUnit.toNanos(timeout);
                long remaining;
                while (this.entries.size() == 0 && (remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())) > 0) {
                    this.lock.wait(remaining);
                }
                // The loop can end at the deadline with the list still empty, and then null is
                // returned.
                if (this.entries.size() > 0) {
                    this.sortEntries();
                    final ElementHolder holder = this.entries.get(0);
                    if (holder.item instanceof PriorityFutureTask) {
                        ((PriorityFutureTask)holder.item).setOwner(null);
                    }
                    this.entries.remove(0);
                    this.lock.notifyAll();
                    obj = holder.item;
                }
            }
            return (T)obj;
        }
    }

    /**
     * An item equal to one already queued returns at once without being added. Otherwise the call
     * waits on the lock until a removal lets offer succeed, repeating both checks after every
     * wake-up.
     */
    public void put(final T obj) throws InterruptedException {
        while (true) {
            synchronized (this.lock) {
                if (this.contains(obj)) {
                    return;
                }
                if (this.offer(obj)) {
                    return;
                }
                this.lock.wait();
            }
        }
    }

    /**
     * Without a capacity limit this reports Integer.MAX_VALUE.
     */
    public int remainingCapacity() {
        if (this.capacity > -1) {
            synchronized (this.lock) {
                return this.capacity - this.entries.size();
            }
        }
        return Integer.MAX_VALUE;
    }

    public T remove() {
        synchronized (this.lock) {
            if (this.entries.size() == 0) {
                throw new NoSuchElementException();
            }
            this.sortEntries();
            final ElementHolder holder = this.entries.get(0);
            if (holder.item instanceof PriorityFutureTask) {
                ((PriorityFutureTask)holder.item).setOwner(null);
            }
            this.entries.remove(0);
            this.lock.notifyAll();
            return (T)holder.item;
        }
    }

    /**
     * Removes the first item equal to obj, and wakes waiters only when one was found.
     */
    public boolean remove(final Object obj) {
        synchronized (this.lock) {
            if (this.removeEntry(obj)) {
                this.lock.notifyAll();
                return true;
            }
            return false;
        }
    }

    /**
     * A null or empty collection removes nothing and returns false without locking.
     */
    public boolean removeAll(final Collection<?> collection) {
        boolean removed = false;
        if (collection != null && collection.size() > 0) {
            synchronized (this.lock) {
                for (final Object obj : collection) {
                    if (this.removeEntry(obj)) {
                        removed = true;
                    }
                }
                if (removed) {
                    this.lock.notifyAll();
                }
                return removed;
            }
        }
        return removed;
    }

    /**
     * A null or empty collection empties the whole queue. Otherwise each holder whose item the
     * collection lacks is removed, and i steps back to recheck the shifted slot.
     */
    public boolean retainAll(final Collection<?> collection) {
        boolean anyRemoved = false;
        synchronized (this.lock) {
            if (collection == null || collection.size() <= 0) {
                anyRemoved = (this.entries.size() > 0);
                this.entries.clear();
            }
            else {
                for (int i = 0; i < this.entries.size(); ++i) {
                    final ElementHolder holder = this.entries.get(i);
                    if (!collection.contains(holder.item)) {
                        if (holder.item instanceof PriorityFutureTask) {
                            ((PriorityFutureTask)holder.item).setOwner(null);
                        }
                        this.entries.remove(i);
                        --i;
                        anyRemoved = true;
                    }
                }
            }
            if (anyRemoved) {
                this.lock.notifyAll();
            }
            return anyRemoved;
        }
    }

    public int size() {
        synchronized (this.lock) {
            return this.entries.size();
        }
    }

    /**
     * Blocks until an item is present, checking again after every wake-up, then removes the sorted
     * head.
     */
    public T take() throws InterruptedException {
        while (true) {
            synchronized (this.lock) {
                if (this.entries.size() > 0) {
                    this.sortEntries();
                    final ElementHolder holder = this.entries.get(0);
                    if (holder.item instanceof PriorityFutureTask) {
                        ((PriorityFutureTask)holder.item).setOwner(null);
                    }
                    this.entries.remove(0);
                    this.lock.notifyAll();
                    return (T)holder.item;
                }
                this.lock.wait();
            }
        }
    }

    /**
     * Copies the items out in sorted order; later queue changes do not alter the array.
     */
    public Object[] toArray() {
        synchronized (this.lock) {
            this.sortEntries();
            final Object[] items = new Object[this.entries.size()];
            for (int i = 0; i < items.length; ++i) {
                items[i] = this.entries.get(i).item;
            }
            return items;
        }
    }

    public <V> V[] toArray(final V[] array) {
        synchronized (this.lock) {
            // Going through a List fills the given array when it is large enough, or else
            // allocates one of its runtime type.
            return Arrays.asList(this.toArray()).toArray(array);
        }
    }
}
