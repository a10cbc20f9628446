package unnamed;

/**
 * Loss counts for one receive window (timestamp and mode, the owner): windows lost on receive, on
 * transmit and to errors. The decode card reads the remaining fields of a decode shown to the
 * operator, which the code that builds it fills in.
 */
public final class DecodeRecord {
    public int frequency;
    public double snr;
    public double dt;
    public String callsign;
    public boolean needsFinal;
    public boolean repeatFinal;
    /** The exchange step the decode card offers next; the card reads only its ordinal. */
    public Enum<?> step;
    public String lastTime;
    public String lastMessage;
    public Object timing;
    public Object slot;
    public String lastRx;

    public final long timestamp;
    public final FtMode owner;
    public int rxCount;
    public int txCount;
    public int errorCount;

    public DecodeRecord(long timestamp, FtMode owner) {
        this.timestamp = timestamp;
        this.owner = owner;
    }
}
