package unnamed;

/**
 * A run of neighbouring free audio positions: the member nearest the run's centre, the first and
 * last position in Hz, and the width the run covers.
 */
public final class CandidateGroup {
    public final SignalReading best;
    /** The same member under the names the ranking code reads it by. */
    public final SignalReading peak;
    public final SignalReading representative;
    public final int startHz;
    public final int endHz;
    public final int width;

    public CandidateGroup(SignalReading best, int startHz, int endHz, int width) {
        this.best = best;
        this.peak = best;
        this.representative = best;
        this.startHz = startHz;
        this.endHz = endHz;
        this.width = width;
    }
}
