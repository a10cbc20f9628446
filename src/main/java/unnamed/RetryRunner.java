package unnamed;

import app.belleto.app.MainActivity;

import java.util.List;

/**
 * A follow-up step of a saved QSO edit that RadioDeviceController.runSafely runs on the QSO
 * mutation form (audioManager the committer). Kind 1 renders the logbook again from the
 * activity's record store (on the UI thread), so the edited QSO shows without reopening the
 * Logbook.
 */
public final class RetryRunner implements Runnable {
    public final RadioDeviceController controller;
    public final int kind;

    public RetryRunner(RadioDeviceController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                MainActivity activity = ((QsoCommitter) controller.audioManager).host.activity;
                List<QsoRecord2> records = activity.qsoRecordStore.snapshot();
                // The edit is saved on the persistence thread; the list is drawn on the UI thread.
                activity.runOnUiThread(() -> activity.views.logPanel.render(records));
                return;
            }
            default:
                throw new IllegalStateException("Unknown follow-up step " + kind);
        }
    }
}
