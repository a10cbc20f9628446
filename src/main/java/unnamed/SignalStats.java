package unnamed;

/**
 * Plain mutable holder whose fields start at zero and false.
 */
public final class SignalStats {
    public int errorCount;
    public int retryCount;

    public boolean valid;
    public double average;

    public double minValue;
    public double maxValue;

    public int sampleCount;
}
