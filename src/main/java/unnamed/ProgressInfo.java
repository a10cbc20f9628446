package unnamed;

/**
 * What the CQ progress card shows: the progress through the current call in percent, its label
 * ("Call 2/5" while calling, "Max 5" otherwise) and whether a CQ run is active or stopping.
 */
public final class ProgressInfo {
    public final int progress;
    public final String label;
    public final boolean cqContext;

    public ProgressInfo(int progress, String label, boolean cqContext) {
        this.progress = progress;
        this.label = label;
        this.cqContext = cqContext;
    }
}
