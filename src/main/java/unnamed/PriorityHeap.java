/*
 * Keeps Task objects in an array-based binary min-heap ordered by compareTo, with the smallest
 * task at index 0. Each task records its own array index and its owning heap, so removeAt can take
 * out any task directly and then restore order around the element moved into its place. The
 * element count is a volatile int reached through Unsafe, so size() and the stores in add and
 * removeAt have volatile visibility. add requires the concrete heap to be an ElapsedTimer, because
 * it passes itself to Task.setHeap as that type.
 */
package unnamed;

import java.util.Arrays;

public abstract class PriorityHeap {
    public Task[] items;
    /**
     * The field offset is resolved once at class load; if the lookup fails, the error is rethrown
     * unchecked and class initialisation fails.
     */
    public static final long sizeOffset;
    private volatile int _size$volatile; // need access with volatile semantics

    static {
        try {
            sizeOffset = UnsafeHolder.unsafe.objectFieldOffset(PriorityHeap.class.getDeclaredField("_size$volatile"));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public final void add(Task task) {
        task.setHeap((ElapsedTimer) this);
        var items = this.items;
        // The array starts with 4 slots and doubles when full, e.g. adding a fifth task grows it
        // from 4 to 8.
        if (items == null) {
            this.items = items = new Task[4];
        } else if (this.size() >= items.length)
            this.items = items = Arrays.copyOf(items, 2 * this.size());
        var last = size();
        // Size is raised before the slot is filled, then the new task sifts up from the end.
        UnsafeHolder.unsafe.putIntVolatile(this,sizeOffset,last+1);
        items[last] = task;
        task.index = last;
        this.siftUp(last);

    }

    public final int size() {
        return UnsafeHolder.unsafe.getIntVolatile(this, sizeOffset);

    }
    public final void siftUp(int index) {
        while (index > 0) {
            var items = this.items;
            // The getClass() calls work as null checks, throwing NullPointerException on a null
            // array or slot.
            items.getClass();
            // The parent of index i is (i-1)/2, e.g. 5 gives 2; the loop stops as soon as the
            // parent is not larger.
            var parent = (index - 1) / 2;
            var left = items[parent];
            left.getClass();
            var right = items[index];
            right.getClass();
            if (left.compareTo( right) > 0) {
                swap(index, parent);
                index = parent;
            } else break;
        }
    }

    public final void swap(int first, int second) {
        var items = this.items;
        items.getClass();
        var secondTask = items[second];
        secondTask.getClass();
        var firstTask = items[first];
        firstTask.getClass();
        items[first] = secondTask;
        items[second] = firstTask;
        // Both tasks' stored indices follow the swap, so that removeAt can find them later.
        secondTask.index = first;
         firstTask.index = second;
    }

    public final Task removeAt(int index) {
        var elements = this.items;
        elements.getClass();
        var lastIndex = size() - 1;
        // Shrinking the size first makes size() the index of the old last element for the rest of
        // the method.
        UnsafeHolder.unsafe.putIntVolatile(this,sizeOffset,lastIndex);
        // Move the last element into the freed slot, then restore heap order around it.
        if (index < size()) {
            this.swap(index, size());
            var parent = (index - 1) / 2;
            if (index > 0) {
                var left = elements[index];
                left.getClass();
                var right = elements[parent];
                right.getClass();
                // A moved element that is smaller than its parent can only go up; otherwise it
                // sifts down toward the smaller child and stops on ties.
                if (left.compareTo(right) < 0) {
                    this.swap(index, parent);
                    this.siftUp(parent);
                } else {
                    do {
                        int min;
                        int left2;
                        if ((left2 = 2 * index + 1) >= size()) break;
                        var right2 = elements[left2];

                        if ((min = 2 * index + 2) < size()) {
                            var e = elements[min];
                            e.getClass();
                            right2.getClass();
                            if (e.compareTo(right2) < 0) left2 = min;
                        }
                        var value = elements[index];
                        value.getClass();
                        var top = elements[left2];
                        top.getClass();
                        if (value.compareTo(top) <= 0) break;
                        this.swap(index, left2);
                        index = left2;
                    } while (true);
                }
            } else {
                do {
                    int min;
                    int left;
                    if ((left = 2 * index + 1) >= size()) break;
                    var e = elements[left];

                    if ((min = 2 * index + 2) < size()) {
                        var left2 = elements[min];
                        left2.getClass();
                        e.getClass();
                        if (left2.compareTo(e) < 0) left = min;
                    }
                    var value = elements[index];
                    value.getClass();
                    var right = elements[left];
                    right.getClass();
                    if (value.compareTo(right) <= 0) break;
                    this.swap(index, left);
                    index = left;
                } while (true);
            }
        }
        // After the swap the removed task sits at the old last index, where it is detached, given
        // index -1, and its slot is cleared.
        var last = elements[size()];
        last.getClass();
        last.setHeap(null);
        last.index = -1;
        elements[size()] = null;
        return last;
    }

    /**
     * Lets the static initializer throw any Throwable without declaring a checked exception.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
