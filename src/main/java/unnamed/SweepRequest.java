package unnamed;

/**
 * A request for an SWR sweep: the station settings it is planned under, the band and mode, and
 * the frequency the antenna is tuned for.
 */
public final class SweepRequest {
    public final PrefixInfo settings;
    public final Band band;
    public final FtMode mode;
    public final long targetFrequency;

    public SweepRequest(PrefixInfo settings, Band band, FtMode mode, long targetFrequency) {
        this.settings = settings;
        this.band = band;
        this.mode = mode;
        this.targetFrequency = targetFrequency;
    }
}
