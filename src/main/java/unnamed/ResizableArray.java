/*
 * Keeps references in an AtomicReferenceArray behind a volatile field. get returns null for an
 * index past the current length, and set grows the backing array before storing such an index.
 * size reports capacity, not how many slots are filled.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

// Growable array; a write past the end copies into a larger backing array.
public final class ResizableArray
{
    private volatile AtomicReferenceArray<Object> array;

    public ResizableArray(final int capacity)
    {
        this.array = new AtomicReferenceArray<Object>(capacity);
    }

    public final int size()
    {
        return this.array.length();
    }

    public final Object get(final int index)
    {
        final AtomicReferenceArray<Object> array = this.array;
        // A negative index is not caught here, and the AtomicReferenceArray throws for it.
        if (index < array.length())
            return array.get(index);
        else
            return null;
    }

    public final void set(final int index, final Object segment)
    {
        final AtomicReferenceArray<Object> array = this.array;
        final int size = array.length();

        if (index < size)
            array.set(index, segment);
        else
        {
            // For example, size 4 and index 5 give max(6, 8) = 8 slots, and size 0 with index 0
            // gives 1 slot.
            final AtomicReferenceArray<Object> newArray = new AtomicReferenceArray<Object>(Integer.max(index + 1, 2 * size));

            for (int i = 0; i < size; i++)
                newArray.set(i, array.get(i));

            newArray.set(index, segment);

            // The new array is published only after the copy and store, so a reader sees either
            // the old array or the filled new one.
            this.array = newArray;
        }
    }
}
