package unnamed;

/**
 * The fields of a Kenwood-style IF status reply: frequency, RIT offset and switches, XIT,
 * transmit state, mode, VFO and split. A field the reply did not carry is null.
 */
public final class SnapshotFields {
    public Long frequency;
    public Long frequencyHz;
    public Integer ritOffset;
    public Boolean ritOn;
    public Boolean rit;
    public Boolean xitOn;
    public Boolean xit;
    public Boolean transmitting;
    public String mode;
    public Integer sideband;
    public String vfo;
    public Boolean split;
    public String swrFlag;
}
