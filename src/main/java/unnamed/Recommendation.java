package unnamed;

/**
 * One ranked audio offset offered to the operator: where to transmit, how wide the clear opening
 * around it is, its score, how many receive windows back it and a short confidence label.
 */
public final class Recommendation {
    public final int rank;
    public final int frequencyHz;
    public final int openingHz;
    public final double score;
    public final int windowCount;
    /** "Clear", "Probably clear" or "Best available". */
    public final String label;

    public Recommendation(int rank, int frequencyHz, int openingHz, double score, int windowCount, String label) {
        this.rank = rank;
        this.frequencyHz = frequencyHz;
        this.openingHz = openingHz;
        this.score = score;
        this.windowCount = windowCount;
        this.label = label;
    }
}
