/*
 * Pairs a millisecond timestamp with a text label; both fields are fixed at construction.
 */
package unnamed;

public final class LabelledTimestamp {
    public final long timestampMillis;
    public final String label;

    public LabelledTimestamp(long timestampMillis, String label) {
        this.label = label;
        this.timestampMillis = timestampMillis;
    }
}
