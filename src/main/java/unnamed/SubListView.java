/*
 * Fixed-size window over a range of a FixedList. Its size and offset are set once, and get maps
 * each index to the parent by adding the offset. Nested sublists point straight at the same
 * parent.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class SubListView extends FixedList implements RandomAccess {

    public final FixedList parent;
    public final int offset;
    public final int size;

    public SubListView(FixedList parent, int fromIndex, int toIndex) {
        super(0);
        this.parent = parent;
        this.offset = fromIndex;
        // The range is checked against the parent's size only at creation, and size is then fixed.
        ActivationUtils.checkRangeBounds(fromIndex, toIndex, parent.size());
        this.size = toIndex - fromIndex;
    }

    @Override
    public final int size() {
        return this.size;
    }

    @Override
    public final Object get(int index) {
        int i = this.size;
        if (index < 0 || index >= i) {
            throw new IndexOutOfBoundsException(RadioUtil.concatWithInts(index, i, "index: ", ", size: "));
        }
        // Index i of the view reads parent index offset + i: with offset 2, get(0) returns
        // parent.get(2).
        return this.parent.get(this.offset + index);
    }

    @Override
    public final List subList(int fromIndex, int toIndex) {
        ActivationUtils.checkRangeBounds(fromIndex, toIndex, this.size);
        int i = this.offset;
        // Offsets are added so the new view reads the parent directly: offset 2 with subList(1, 3)
        // covers parent indices 3 to 5, exclusive of 5.
        return new SubListView(this.parent, fromIndex + i, toIndex + i);
    }
}
