/*
 * Keeps a cursor between elements, the index of the element last returned, and the list's change
 * count as of the iterator's own last change. Every step compares that count with the list's, and
 * add and remove refresh it after changing the list.
 */
package unnamed;

import java.util.ConcurrentModificationException;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Walks a ListBuilder. Changes through the iterator go to the list and so fail once it is built;
 * a change made to the list behind the iterator's back is reported on the next step.
 */
public final class ListBuilderIterator<E> implements ListIterator<E> {
    public final ListBuilder<E> list;
    public int index;
    /**
     * -1 means no element may be removed or set; add and remove reset it.
     */
    public int lastIndex = -1;
    public int expectedModCount;

    public ListBuilderIterator(ListBuilder<E> list, int index) {
        this.list = list;
        this.index = index;
        this.expectedModCount = list.modCount();
    }

    public void checkForComodification() {
        if (list.modCount() != expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public boolean hasNext() {
        return index < list.size();
    }

    @Override
    public boolean hasPrevious() {
        return index > 0;
    }

    @Override
    public E next() {
        checkForComodification();
        if (index >= list.size()) {
            throw new NoSuchElementException();
        }
        // With the cursor at 2, this returns element 2 and moves the cursor to 3.
        lastIndex = index++;
        return list.get(lastIndex);
    }

    @Override
    public E previous() {
        checkForComodification();
        if (index <= 0) {
            throw new NoSuchElementException();
        }
        lastIndex = --index;
        return list.get(lastIndex);
    }

    @Override
    public int nextIndex() {
        return index;
    }

    @Override
    public int previousIndex() {
        return index - 1;
    }

    @Override
    public void add(E element) {
        checkForComodification();
        list.add(index++, element);
        lastIndex = -1;
        // Refreshing the count keeps this iterator's own change from being reported as a
        // concurrent one.
        expectedModCount = list.modCount();
    }

    @Override
    public void remove() {
        checkForComodification();
        if (lastIndex == -1) {
            throw new IllegalStateException("Call next() or previous() before removing element from the iterator.");
        }
        list.remove(lastIndex);
        // After next() the cursor moves back one, so the following next() returns the element that
        // slid into the removed place; after previous() it is already there.
        index = lastIndex;
        lastIndex = -1;
        expectedModCount = list.modCount();
    }

    @Override
    public void set(E element) {
        checkForComodification();
        if (lastIndex == -1) {
            throw new IllegalStateException("Call next() or previous() before replacing element from the iterator.");
        }
        // set is not a structural change in ListBuilder, so the expected count stays valid.
        list.set(lastIndex, element);
    }
}
