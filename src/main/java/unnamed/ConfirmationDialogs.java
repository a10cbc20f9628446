package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.belleto.app.R;

/** Asks the operator's confirmation over the activity: Confirm runs the given listener, Cancel nothing. */
public final class ConfirmationDialogs {
    public final Activity activity;

    public ConfirmationDialogs(Activity activity) {
        this.activity = activity;
    }

    public void showConfirm(String title, String message, DialogInterface.OnClickListener onConfirm) {
        // A finishing activity can no longer show a dialog; nothing is confirmed then.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.action_confirm, onConfirm)
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }
}
