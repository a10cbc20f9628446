package unnamed;

/**
 * The outcome of aligning the clock with the decodes of one phase hypothesis: whether the stations
 * agreed closely enough to accept a correction, the correction in milliseconds, how many stations
 * and receive windows backed it and how widely they spread, and why it was rejected otherwise.
 */
public final class AlignmentResult {
    public final boolean accepted;
    public final int correctionMillis;
    public final int stationCount;
    public final int windowCount;
    public final int dispersionMillis;
    /** Quality of the agreement; higher is better. */
    public final double score;
    /** Decodes that disagreed with the consensus. */
    public final int errors;
    /** Empty when accepted. */
    public final String rejectionReason;
    // The same values under the names the sync decoder ranks candidates by.
    public final boolean locked;
    public final int matches;
    public final int offsetHz;

    /** The median of the stations' offsets against our slot boundary, in milliseconds. */
    public final int medianMillis;

    public AlignmentResult(boolean accepted, int correctionMillis, int stationCount, int windowCount,
            int dispersionMillis, double score, int errors, String rejectionReason) {
        this(accepted, correctionMillis, 0, stationCount, windowCount, dispersionMillis, score, errors,
                rejectionReason);
    }

    public AlignmentResult(boolean accepted, int correctionMillis, int medianMillis, int stationCount,
            int windowCount, int dispersionMillis, double score, int errors, String rejectionReason) {
        this.accepted = accepted;
        this.medianMillis = medianMillis;
        this.correctionMillis = correctionMillis;
        this.stationCount = stationCount;
        this.windowCount = windowCount;
        this.dispersionMillis = dispersionMillis;
        this.score = score;
        this.errors = errors;
        this.rejectionReason = rejectionReason == null ? "" : rejectionReason;
        this.locked = accepted;
        this.matches = stationCount;
        this.offsetHz = correctionMillis;
    }

    /** The result as the clock settings store the latest decode analysis. */
    public DecodeEstimate toEstimate() {
        return new DecodeEstimate(accepted, correctionMillis, medianMillis, stationCount, windowCount,
                dispersionMillis, rejectionReason);
    }
}
