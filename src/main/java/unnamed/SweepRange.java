/*
 * Radio sweep bounds checked at construction: the start must be positive and the end no lower than
 * the start, so equal ends are allowed.
 */
package unnamed;

public final class SweepRange {
    public final long startHz;
    public final long endHz;

    public SweepRange(final long startHz, final long endHz) {
        if (startHz <= 0L || endHz < startHz) {
            RemoteDataLoader.throwIllegalMessage("Radio sweep range is invalid.");
            throw null;
        }
        this.startHz = startHz;
        this.endHz = endHz;
    }
}
