package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import app.belleto.app.R;

import java.io.File;

/**
 * Hands a staged operator-database backup to the UI thread (kind 1, from RadioTask's copy step):
 * asks whether to restore it. Restore starts DatabaseRestoreClickListener kind 0; Cancel (kind 1)
 * deletes the staged copy. When no dialog can be shown any more, the copy is deleted at once.
 */
public final class StagedRestoreTask implements Runnable {
    public final DatabaseTransfer transfer;
    public final File stagedFile;
    public final int kind;

    public StagedRestoreTask(DatabaseTransfer transfer, File stagedFile, int kind) {
        this.transfer = transfer;
        this.stagedFile = stagedFile;
        this.kind = kind;
    }

    @Override
    public final void run() {
        final DialogHolder holder = (DialogHolder) transfer.resource;
        final Activity activity = transfer.activity;
        // As in showRestoreFailure: no dialog once the holder is closed or the activity is going.
        if (holder.closed || activity.isFinishing() || activity.isDestroyed()) {
            activity.deleteDatabase(stagedFile.getName());
            return;
        }
        final Dialog previous = holder.dialog;
        holder.dialog = null;
        if (previous != null) {
            previous.dismiss();
        }
        // Not cancelable: the staged copy is only dropped through Cancel, which deletes it.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.operator_database_restore)
                .setPositiveButton(R.string.action_restore, new DatabaseRestoreClickListener(transfer, stagedFile, 0))
                .setNegativeButton(R.string.action_cancel, new DatabaseRestoreClickListener(transfer, stagedFile, 1))
                .setCancelable(false)
                .create();
        holder.dialog = dialog;
        dialog.show();
    }
}
