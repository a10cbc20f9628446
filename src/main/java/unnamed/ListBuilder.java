package unnamed;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * A list filled in place and then frozen: build() makes it read-only and hands back the same
 * list, so the collected items are not copied. Any change after build() throws, as a read-only
 * list must.
 */
public final class ListBuilder<E> extends AbstractList<E> implements RandomAccess {
    public final ArrayList<E> items;
    public boolean readOnly;

    public ListBuilder() {
        this.items = new ArrayList<>();
    }

    public ListBuilder(int capacity) {
        this.items = new ArrayList<>(capacity);
    }

    public ListBuilder<E> build() {
        checkWritable();
        readOnly = true;
        return this;
    }

    public void checkWritable() {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public E set(int index, E element) {
        checkWritable();
        return items.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        checkWritable();
        modCount++;
        items.add(index, element);
    }

    @Override
    public E remove(int index) {
        checkWritable();
        modCount++;
        return items.remove(index);
    }

    /** The structural change count, which the iterator compares to catch changes behind it. */
    public int modCount() {
        return modCount;
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        if (index < 0 || index > items.size()) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + items.size());
        }
        return new ListBuilderIterator<>(this, index);
    }
}
