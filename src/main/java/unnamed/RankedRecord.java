package unnamed;

/** A record placed in a ranking by its sort key (DoubleExtractor reads the key for sorting). */
public final class RankedRecord {
    public final Object record;
    public final double sortKey;

    public RankedRecord(Object record, double sortKey) {
        this.record = record;
        this.sortKey = sortKey;
    }
}
