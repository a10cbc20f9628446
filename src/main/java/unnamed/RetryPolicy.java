/*
 * Holds a clamped value and a count that defaults when zero.
 */
package unnamed;

public final class RetryPolicy {
    public final double value;
    public final int count;

    public RetryPolicy(double value, int count) {
        // A non-finite value becomes 9.0, and the result is clamped to [0.5, 100], so 250 gives
        // 100; a count of 0 becomes 4.
        double safeValue = Double.isFinite(value) ? value : 9.0;
        this.value = Math.max(0.5, Math.min(100.0, safeValue));
        this.count = count == 0 ? 4 : count;
    }

    public static RetryPolicy defaults() {
        return new RetryPolicy(9.0, 4);
    }
}
