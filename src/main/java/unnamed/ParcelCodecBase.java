package unnamed;

/**
 * Field-numbered parcel codec. The three caches, keyed by class name, hold the reflective read,
 * write and parcelizer lookups and are shared by a codec and every child it creates.
 */
public abstract class ParcelCodecBase {
    public final ArrayMapBase readers;
    public final ArrayMapBase writers;
    public final ArrayMapBase sizers;

    public ParcelCodecBase(ArrayMapBase readers, ArrayMapBase writers, ArrayMapBase sizers) {
        this.readers = readers;
        this.writers = writers;
        this.sizers = sizers;
    }

    /** A codec for a nested object, starting at the current position. */
    public abstract ParcelCodecBase createChild();

    /** Moves to the given field for reading; false when the field is absent. */
    public abstract boolean seekField(int fieldNumber);

    /** Starts writing the given field. */
    public abstract void beginField(int fieldNumber);
}
