package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows one confirmation notice at a time over the activity. Whichever way the notice ends
 * (Continue, Cancel, back or close), exactly one of its two actions runs, once.
 */
public final class WatchAlertOverlay {
    public final Activity activity;
    public AlertDialog dialog;
    // The text of the notice on screen, null when none is shown.
    public String alert;

    public WatchAlertOverlay(Activity activity) {
        this.activity = activity;
    }

    /** Replaces any notice on screen; onContinue runs on Continue, onCancel on every other end. */
    public void showConfirmation(String message, Runnable onContinue, Runnable onCancel) {
        close();
        if (activity.isFinishing() || activity.isDestroyed()) {
            onCancel.run();
            return;
        }
        // Shared by both buttons and the cancel listener, so only the first of them acts.
        boolean[] once = new boolean[1];
        AlertDialog shown = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("Continue", new DialogAction(this, once, onContinue, 1))
                .setNegativeButton(android.R.string.cancel, new DialogAction(this, once, onCancel, 1))
                .setOnCancelListener(dialogInterface -> {
                    if (!once[0]) {
                        once[0] = true;
                        if (dialog == dialogInterface) {
                            dialog = null;
                            alert = null;
                        }
                        onCancel.run();
                    }
                })
                .create();
        dialog = shown;
        alert = message;
        shown.show();
    }

    /** Dismisses the notice on screen, which counts as a cancel. */
    public void close() {
        AlertDialog shown = dialog;
        if (shown != null) {
            // cancel() reaches the cancel listener, so the notice's cancel action still runs once.
            shown.cancel();
        }
        dialog = null;
        alert = null;
    }
}
