package unnamed;

/**
 * A run of neighbouring free audio positions: the member nearest the run's centre, the first and
 * last position in Hz, and the width the run covers.
 */
public final class CandidateGroup {
    public final SignalReading best;
    public final int startHz;
    public final int endHz;
    public final int width;

    public CandidateGroup(SignalReading best, int startHz, int endHz, int width) {
        this.best = best;
        this.startHz = startHz;
        this.endHz = endHz;
        this.width = width;
    }
}
