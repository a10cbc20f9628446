/*
 * Reads and writes numbered fields in a Parcel, each framed by a two-int header that holds the
 * field's total size and its number. Writing calls beginField once per field, which back-patches
 * the size of the field before it. Reading calls seekField, which hops from header to header by
 * size until it reaches the wanted number. createChild gives a nested codec over the same parcel,
 * sharing the reader, writer and sizer maps.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelFieldCodec extends ParcelCodecBase {
    /**
     * Maps a field number to the parcel offset of its header, where beginField later writes the
     * size.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    /**
     * Number of the field being written, -1 before the first; its entry in offsets marks where the
     * size goes.
     */
    public int headerPosition = -1;
    /**
     * Number from the header read last, -1 until seekField reads one.
     */
    public int nextFieldNumber = -1;
    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;
    public int position;
    public final String prefix;

    public ParcelFieldCodec(Parcel parcel) { this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMapBase(0), new ArrayMapBase(0), new ArrayMapBase(0)); }

    public ParcelFieldCodec(Parcel parcel, int startPosition, int endPosition, String prefix, ArrayMapBase readers, ArrayMapBase writers, ArrayMapBase sizers) {
        super(readers, writers, sizers);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.prefix = prefix;
    }

    @Override
    public ParcelFieldCodec createChild() {
        int childStartPosition = parcel.dataPosition();
        int childEndPosition = position;
        // A codec that has not moved past its start passes its own end on; otherwise the child
        // ends at this codec's read position.
        if (childEndPosition == startPosition) {
            childEndPosition = endPosition;
        }
        String childPrefix = CodeUtils.appendTwo(new StringBuilder(), prefix, "  ");
        return new ParcelFieldCodec(parcel, childStartPosition, childEndPosition, childPrefix, readers, writers, sizers);
    }

    @Override
    public boolean seekField(int fieldNumber) {
        while (position < endPosition) {
            int fieldNumberAndType = nextFieldNumber;
            if (fieldNumberAndType == fieldNumber) {
                return true;
            }
            // The search stops early once the pending number, compared as decimal text, sorts
            // after the wanted one; pending 5 and wanted 3 give "5" after "3", so the result is
            // false.
            int compare = String.valueOf(fieldNumberAndType).compareTo(String.valueOf(fieldNumber));
            if (compare > 0) {
                return false;
            }
            parcel.setDataPosition(position);
            int size = parcel.readInt();
            // Reads the next header at position and advances position by its size, which counts
            // from the start of the header.
            nextFieldNumber = parcel.readInt();
            position += size;
        }
        return nextFieldNumber == fieldNumber;
    }

    @Override
    public void beginField(int fieldNumber) {
        // Back-patch the size of the previous field before writing the new header.
        if (headerPosition >= 0) {
            int startPosition = offsets.get(headerPosition);
            int endPosition = parcel.dataPosition();
            parcel.setDataPosition(startPosition);
            // The size covers the 8-byte header plus the body, so a header at 100 with data ending
            // at 120 stores 20; a field's size is patched only when the next beginField runs.
            parcel.writeInt(endPosition - startPosition);
            parcel.setDataPosition(endPosition);
        }
        headerPosition = fieldNumber;
        offsets.put(fieldNumber, parcel.dataPosition());
        // Writes a zero placeholder for the size, which is filled in later, then the field number.
        parcel.writeInt(0);
        parcel.writeInt(fieldNumber);
    }
}
