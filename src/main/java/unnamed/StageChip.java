package unnamed;

/**
 * One chip of the QSO stage strip: its label, whether the stage was skipped, is the current one
 * or is done, the stage itself and the queued record it belongs to (-1 for none).
 */
public final class StageChip {
    public final String label;
    public final boolean skipped;
    public final boolean current;
    public final boolean done;
    public final QsoMessage stage;
    public final long recordId;

    public StageChip(String label, boolean skipped, boolean current, boolean done, QsoMessage stage, long recordId) {
        this.label = label;
        this.skipped = skipped;
        this.current = current;
        this.done = done;
        this.stage = stage;
        this.recordId = recordId;
    }
}
