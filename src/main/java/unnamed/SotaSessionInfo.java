package unnamed;

/**
 * The last complete SOTA catalog import: how many summits it holds, when it started and ended,
 * and the catalog's name and label. All zero and empty when no complete import exists.
 */
public final class SotaSessionInfo {
    public final int limit;
    public final long startMillis;
    public final long endMillis;
    public final String name;
    public final String label;

    public SotaSessionInfo(int limit, long startMillis, long endMillis, String name, String label) {
        this.limit = limit;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.name = name;
        this.label = label;
    }

    public boolean isComplete() {
        return limit > 0;
    }
}
