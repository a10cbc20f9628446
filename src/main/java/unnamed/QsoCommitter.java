/*
 * Passes QSO log work from the activity to the radio controller's persistence queue and shows
 * accepted updates in the log panel. A failure to queue work is logged rather than thrown, and the
 * caller learns of it through a null callback or a false return.
 */
package unnamed;

import app.belleto.app.MainActivity;

public final class QsoCommitter {
    public final MainActivityBridge host;
    public final Runnable callback;

    public QsoCommitter(MainActivityBridge host, Runnable callback) {
        this.host = host;
        this.callback = callback;
    }

    /**
     * The callback used here is the parameter, not the field. If persist throws a RuntimeException
     * or LinkageError, the failure is logged and the callback receives null.
     */
    public void commitQso(QsoRecord2 record, ResultHandler callback) {
        RadioOperatingController radioController = host.activity.radioController;
        TaskRunnable4 commitTask = new TaskRunnable4(radioController, record, callback, 27);
        try {
            radioController.persist(commitTask);
        } catch (RuntimeException | LinkageError failure) {
            radioController.log("Manual QSO durable commit queue failed: "
                    + RadioOperatingController.failureMessage(failure));
            callback.accept(null);
        }
    }

    public void applyLogChange(QsoRecord2 record) {
        MainActivityBridge host = this.host;
        MainActivity app = host.activity;
        // The panel is redrawn and the radio state is logged only when the store reports a change.
        // The radio task is posted in either case.
        if (app.qsoRecordStore.update(record)) {
            app.views.logPanel.render(app.qsoRecordStore.snapshot());
            host.logSystem(host.getRadioState());
        }
        host.postRadio(new TaskRunnable5(19, this));
    }

    public boolean queueMutation(String label, UpdaterRunnable updateAction) {
        RadioOperatingController radioController = host.activity.radioController;
        ActionDispatcher transform =
                new ActionDispatcher(10, updateAction);
        // A blank label falls back to "QSO log mutation", and other labels are trimmed, so "  edit
        // " becomes "edit". A null label throws.
        String safeLabel = label.trim().isEmpty() ? "QSO log mutation" : label.trim();
        try {
            radioController.persist(
                    new TaskRunnable4(radioController, transform, safeLabel, 28));
            // True means the task was queued, not that the mutation has been applied.
            return true;
        } catch (RuntimeException | LinkageError failure) {
            radioController.log(safeLabel + " queue failed: " + RadioOperatingController.failureMessage(failure));
            return false;
        }
    }
}
