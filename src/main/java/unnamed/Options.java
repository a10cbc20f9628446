package unnamed;

/**
 * The result of one background decode pass: whether it ran to completion, whether it was a
 * hinted (late-window) pass, the work budget it was given, how long it took, its decoded text
 * and, for a pass that failed or was cut short, the status that says why.
 */
public final class Options {
    /**
     * A null output is stored as an empty string, so output is never null.
     */
    public Options(boolean completed, boolean hinted, int maxWork, long decodeMs, String output, Outcome status) {
        this.completed = completed;
        this.hinted = hinted;
        this.maxWork = maxWork;
        this.decodeMs = decodeMs;
        this.output = output == null ? "" : output;
        this.status = status;
    }

    public final boolean completed, hinted;
    public final int maxWork;
    public final long decodeMs;
    public final String output;
    public final Outcome status;
}
