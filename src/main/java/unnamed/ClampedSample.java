/*
 * Holds one sample with negative counts and duration clamped to zero and a null label replaced by
 * empty text, e.g. (2, -5, 3, -10, null) stores 0, 3, 0, "".
 */
package unnamed;

public final class ClampedSample {
    public final int index;
    public final int first;
    public final int second;
    public final long durationMs;
    public final String label;

    public ClampedSample(final int index, final int first, final int second, final long durationMs, final String label) {
        this.index = index;
        this.first = Math.max(0, first);
        this.second = Math.max(0, second);
        this.durationMs = Math.max(0L, durationMs);
        this.label = label != null ? label : "";
    }
}
