package unnamed;

/**
 * A tone bin the CW tracker is watching: when it was first and last heard, whether it is sounding
 * now, how often it peaked, and once confirmed, where its current run of keying began. Times are
 * in samples.
 */
public final class Candidate2 {
    public long firstSeen;
    public long lastSeen;
    public long runStart;
    public boolean active;
    public boolean confirmed;
    public int hits;
}
