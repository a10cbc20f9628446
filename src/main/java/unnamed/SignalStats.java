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

    /**
     * The decode timings on one line, as DecodeHistory.summary lists each port setting: full
     * decodes, retries and late decodes, each as the running figure in ms over its sample count.
     */
    public String summary() {
        return "full=" + Math.round(minValue) + "ms/" + sampleCount
                + " retry=" + Math.round(average) + "ms/" + retryCount
                + " late=" + Math.round(maxValue) + "ms/" + errorCount;
    }
}
