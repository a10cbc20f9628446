package unnamed;

/**
 * What a QRZ book sync step needs: the sync controller that owns the books and the feedback
 * channel through which the result is shown on the main thread.
 */
public final class RadioSnapshot2 {
    public final QsoSyncManager syncController;
    public final SyncFeedback feedback;

    public RadioSnapshot2(QsoSyncManager syncController, SyncFeedback feedback) {
        this.syncController = syncController;
        this.feedback = feedback;
    }
}
