package unnamed;

/**
 * A station worked on one mode and band, and when it was last heard. MainActivityBridge
 * refreshPendingQsos builds one from a stored worked row, or from an unfinished QSO's row.
 */
public final class WorkedEntry {
    public final String call;
    public FtMode mode;
    // Null when the band is not known.
    public Band band;
    public long lastSeen;

    public WorkedEntry(String call) {
        this.call = call;
    }
}
