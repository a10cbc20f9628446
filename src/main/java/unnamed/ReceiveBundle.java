/*
 * Pairs a candidate with a key built from its window start time and mode.
 */
package unnamed;

public final class ReceiveBundle {
    public final Candidate source;
    public final ObjectKey window;

    public ReceiveBundle(Candidate candidate, FtMode mode, long windowStart) {
        source = candidate;
        window = new ObjectKey(windowStart, mode);
    }
}
