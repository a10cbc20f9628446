/*
 * Keeps the last capacity rows of width pixels in one flat int array used as a ring. append
 * overwrites the oldest row once the ring is full, and physicalRowAt maps a chronological index,
 * where 0 is the oldest, to the slot holding it. chronologicalSnapshot and restoreChronological
 * convert to and from a bottom-aligned oldest-to-newest layout. firstPhysicalRow and
 * firstSegmentRows describe the first contiguous run of slots before wraparound. pixels exposes
 * the live array itself.
 */
package app.belleto.app;

import java.util.Arrays;

/** Fixed-capacity ring buffer of waterfall pixel rows. */
final class WaterfallRowBuffer {
    private final int width;
    private final int capacity;
    private final int[] pixels;
    /**
     * -1 means nothing has been appended yet, so the first append lands in slot 0.
     */
    private int newestRow = -1;
    private int size;

    WaterfallRowBuffer(int width, int capacity, int background) {
        if (width <= 0 || capacity <= 0) {
            throw new IllegalArgumentException("Waterfall dimensions must be positive.");
        }
        this.width = width;
        this.capacity = capacity;
        pixels = new int[width * capacity];
        reset(background);
    }

    int append(int[] row, boolean separator, int separatorColor) {
        newestRow = (newestRow + 1) % capacity;
        int offset = newestRow * width;
        if (separator) {
            Arrays.fill(
                    pixels,
                    offset,
                    offset + width,
                    separatorColor);
        } else {
            // A null or short row is padded with 0, not with the background colour, and a longer
            // row is truncated to width.
            int copied = row == null ? 0 : Math.min(width, row.length);
            if (copied > 0) System.arraycopy(row, 0, pixels, offset, copied);
            if (copied < width) {
                Arrays.fill(
                        pixels,
                        offset + copied,
                        offset + width,
                        0);
            }
        }
        size = Math.min(capacity, size + 1);
        return newestRow;
    }

    void reset(int background) {
        Arrays.fill(pixels, background);
        newestRow = -1;
        size = 0;
    }

    void restoreChronological(
            int[] chronological, int rows, int background) {
        reset(background);
        if (chronological == null
                || chronological.length != pixels.length) {
            return;
        }
        // Rows are read from the bottom of the source, matching chronologicalSnapshot, and
        // appended oldest first. For example, capacity 5 with rows 2 reads source rows 3 and 4.
        int count = Math.max(0, Math.min(capacity, rows));
        int first = capacity - count;
        for (int i = 0; i < count; i++) {
            int source = (first + i) * width;
            append(
                    Arrays.copyOfRange(
                            chronological,
                            source,
                            source + width),
                    false,
                    0);
        }
    }

    int[] chronologicalSnapshot(int background) {
        int[] out = new int[pixels.length];
        Arrays.fill(out, background);
        int destinationFirst = capacity - size;
        for (int i = 0; i < size; i++) {
            int source = physicalRowAt(i);
            System.arraycopy(
                    pixels,
                    source * width,
                    out,
                    (destinationFirst + i) * width,
                    width);
        }
        return out;
    }

    int physicalRowAt(int logicalRow) {
        if (logicalRow < 0 || logicalRow >= size) {
            throw new IndexOutOfBoundsException(
                    "No rendered waterfall row " + logicalRow);
        }
        // This is the oldest slot. For example, capacity 4, size 4 and newestRow 1 give
        // (1-4+1+4)%4 = 2, so logical rows 0..3 map to slots 2, 3, 0, 1.
        int first = (newestRow - size + 1 + capacity) % capacity;
        return (first + logicalRow) % capacity;
    }

    int firstPhysicalRow() {
        return size == 0 ? 0 : physicalRowAt(0);
    }

    int firstSegmentRows() {
        // Counts the rows from the oldest slot to the end of the array; in the example above that
        // is min(4, 4-2) = 2.
        return size == 0 ? 0 : Math.min(size, capacity - firstPhysicalRow());
    }

    int size() { return size; }
    int width() { return width; }
    int capacity() { return capacity; }
    int[] pixels() { return pixels; }
}
