/*
 * Stores rows in one flat int array of width times 320, plus one flag byte per row. pushRow writes
 * the slot after head, wrapping to 0, and count grows up to 320. rowIndex maps a position counted
 * from the oldest row to its slot. The second constructor takes a row list and an unmodifiable
 * copy of the flags; pushRow and reset cast to arrays and so need the first form.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Ring buffer of up to 320 waterfall rows.
public final class WaterfallBuffer {
    public final Object rows;
    public final Object flags;
    public int head;
    public int count;
    public final int width;

    /**
     * The width must be positive. multiplyExact turns an int overflow, such as width 10000000
     * times 320, into IllegalArgumentException.
     */
    public WaterfallBuffer(int i, int fill) {
        // Starts at -1 so that the first push lands in slot 0.
        head = -1;
        if (i <= 0) {
            RemoteDataLoader.throwIllegalMessage("Waterfall dimensions must be positive.");
            throw null;
        }
        this.width = i;
        int size;
        try {
            size = Math.multiplyExact(i, 320);
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Waterfall dimensions are too large.", e);
        }
        this.rows = new int[size];
        this.flags = new byte[320];
        this.reset(fill);
    }

    public WaterfallBuffer(ArrayList rowList, int i, int height, int headIndex, int minCount, ArrayList flagList) {
        this.rows = rowList;
        this.width = Math.max(0, i);
        Math.max(0, height);
        this.head = Math.max(0, headIndex);
        Object unmodifiable = (Object)Collections.unmodifiableList(new ArrayList(flagList));
        this.flags = unmodifiable;
        // The count is at least the number of flags given.
        this.count = Math.max(((List) this.flags).size(), minCount);
    }

    /**
     * With z true, the row is filled with i and its flag set to by. Otherwise values are copied
     * and padded with zeros and the flag is 0. With width 4 and two values, the last two cells are
     * 0; extra values are dropped.
     */
    public int pushRow(int[] values, boolean z, int i, byte by) {
        int head = (this.head + 1) % 320;
        this.head = head;
        int rowWidth = width;
        int start = (head) * rowWidth;
        if (z) {
            Arrays.fill((int[])rows, start, rowWidth + start, i);
        } else {
            int copied;
            if (values == null) {
                copied = 0;
            } else {
                copied = Math.min(rowWidth, values.length);
            }
            if (copied > 0) {
                System.arraycopy((Object)values, 0, (Object)(int[])rows, start, copied);
            }
            if (copied < rowWidth) {
                Arrays.fill((int[])rows, start + copied, rowWidth + start, 0);
            }
        }
        ((byte[])flags)[this.head] = !z ? (byte) 0 : by;
        // Stays at 320 once the ring is full, while head keeps wrapping.
        this.count = Math.min(320, this.count + 1);
        return this.head;
    }

    public int rowIndex(int i) {
        if (i >= 0 && i < this.count) {
            // The oldest slot is (320 - count + head + 1) % 320. With count 3 and head 2 it is 0,
            // so positions 0 to 2 map to slots 0 to 2. When full with head 5 it is 6, so position
            // 0 is slot 6.
            return ((320 - this.count + this.head + 1) % 320 + i) % 320;
        }
        throw new IndexOutOfBoundsException(RadioUtil.concatWithInt(i, "No rendered waterfall row "));
    }

    /**
     * Fills every cell with i, clears all flags and empties the ring so the next push starts at
     * slot 0.
     */
    public void reset(int i) {
        Arrays.fill((int[])rows, i);
        Arrays.fill((byte[])flags, (byte)0);
        this.head = -1;
        this.count = 0;
    }
}
