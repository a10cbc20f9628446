package unnamed;

/**
 * A catalog activity entry with the score it is ranked by.
 */
public final class ScoredSpot {
    public final ActivityEntry entry;
    public final double score;

    public ScoredSpot(ActivityEntry entry, double score) {
        this.entry = entry;
        this.score = score;
    }
}
