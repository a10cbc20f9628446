package unnamed;

/**
 * Runs handleStorageResult later on the UI thread with the stored arguments and no failure tag:
 * the follow-up of a recovered activation QSO (ResultHandler kind 11), posted after a clean run
 * (kind 1) and before an unexpected Throwable is rethrown (kind 0), as DeferredRunnable is for
 * the log recovery.
 */
public final class StorageTask implements Runnable {
    public final QsoCompletionController owner;
    public final TaggedMessage result;
    public final QsoRecord2 record;
    public final int kind;

    public StorageTask(QsoCompletionController owner, TaggedMessage result, QsoRecord2 record, int kind) {
        this.owner = owner;
        this.result = result;
        this.record = record;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.owner.handleStorageResult("", this.result, this.record);
    }
}
