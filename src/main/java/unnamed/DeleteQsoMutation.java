package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The logbook's delete step, queued through QsoCommitter.queueMutation as the edit step
 * (RadioSessionTask.getText) is: it deletes the QSO after a backup, then frees the deletion guard
 * it was started under and posts the logbook's completion to the main thread, whether the delete
 * worked or not.
 */
public final class DeleteQsoMutation implements UpdaterRunnable {
    public final RadioDeviceController controller;
    public final QsoRecord2 record;
    /** The token the starter put into the controller's deletion guard. */
    public final Object intent;
    public final Runnable onComplete;

    public DeleteQsoMutation(RadioDeviceController controller, QsoRecord2 record, Object intent, Runnable onComplete) {
        this.controller = controller;
        this.record = record;
        this.intent = intent;
        this.onComplete = onComplete;
    }

    @Override
    public String getText() {
        QsoCommitter committer = (QsoCommitter) controller.audioManager;
        MainActivityBridge host = committer.host;
        AtomicReference guard = (AtomicReference) controller.controller;
        try {
            SessionAdapter adapter = (SessionAdapter) controller.useCardCorners;
            long clockMillis = host.getClockMillis();
            ParksStore backup = adapter.deleteQso(record, ((ActivityBinding) host.activity.controllers.ui).timestampFor(clockMillis));
            controller.logError("QSO deleted: " + record.dedupeKey() + " backup="
                    + (backup.directory == null ? "-" : backup.directory.getAbsolutePath()));
            return "Deleted QSO with " + record.callsign;
        } catch (Exception | LinkageError error) {
            String message = CodeUtils.appendExceptionName("QSO delete failed: ", error);
            controller.logError(message);
            host.showMessage(message);
            return message;
        } finally {
            // Only this deletion's token is cleared; a guard another deletion holds stays.
            guard.compareAndSet(intent, null);
            if (onComplete != null) {
                host.post(onComplete);
            }
        }
    }
}
