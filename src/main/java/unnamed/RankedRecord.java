package unnamed;

/** A record placed in a ranking by its sort key (DoubleExtractor reads the key for sorting). */
public final class RankedRecord {
    public final double sortKey;

    public RankedRecord(double sortKey) {
        this.sortKey = sortKey;
    }
}
