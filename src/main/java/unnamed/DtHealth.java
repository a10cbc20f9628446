package unnamed;

/**
 * The time offsets (DT) of one decode pass in seconds: how many decodes were measured, their
 * median, the 90th percentile of their absolute values, how many exceeded the warning threshold,
 * and that threshold.
 */
public final class DtHealth {
    public final int count;
    public final double median;
    public final double p90Abs;
    public final int warnings;
    public final double threshold;

    public DtHealth(int count, double median, double p90Abs, int warnings, double threshold) {
        this.count = count;
        this.median = median;
        this.p90Abs = p90Abs;
        this.warnings = warnings;
        this.threshold = threshold;
    }
}
