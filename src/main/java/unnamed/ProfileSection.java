package unnamed;

/** One section of a binary profile: its type code, its bytes, and whether they are compressed. */
public final class ProfileSection {
    public final int type;
    public final byte[] data;
    public final boolean compressed;

    public ProfileSection(int type, byte[] data, boolean compressed) {
        this.type = type;
        this.data = data == null ? new byte[0] : data;
        this.compressed = compressed;
    }
}
