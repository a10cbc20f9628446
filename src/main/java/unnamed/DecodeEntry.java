package unnamed;

/**
 * A decode placed in the receive window it was heard in, so the decode list can group decodes by
 * window and mark the first one of each.
 */
public final class DecodeEntry {
    public final Candidate candidate;
    public final FtMode mode;
    public final long startMs;
    public final WindowKey window;

    public DecodeEntry(Candidate candidate, FtMode mode, long startMs) {
        this.candidate = candidate;
        this.mode = mode;
        this.startMs = startMs;
        this.window = new WindowKey(mode, startMs);
    }
}
