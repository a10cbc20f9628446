/*
 * Mutable rx, tx and error counters for one timestamp, tied to an owning FtMode; all three start
 * at zero.
 */
package unnamed;

public final class RadioSlot {
    public final long timestamp;
    public int rxCount;
    public int txCount;
    public int errorCount;

    public final FtMode owner;

    public RadioSlot(long timestamp, FtMode owner) {
        this.owner = owner;
        this.timestamp = timestamp;
    }
}
