package unnamed;

/**
 * One queued message of a QSO with the stage it belongs to and whether that stage was skipped,
 * is current or is done.
 */
public final class StageEntry {
    public final long recordId;
    public final QsoMessage stage;
    public final boolean skipped;
    public final boolean current;
    public final boolean done;

    public StageEntry(long recordId, QsoMessage stage, boolean skipped, boolean current, boolean done) {
        this.recordId = recordId;
        this.stage = stage;
        this.skipped = skipped;
        this.current = current;
        this.done = done;
    }
}
