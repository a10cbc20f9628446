/*
 * Dialog button handler for a database backup file: kind 0 starts a restore from it, and any other
 * kind discards it.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import app.belleto.app.R;

import java.io.File;

public final class DatabaseRestoreClickListener implements DialogInterface.OnClickListener {
    public final DatabaseTransfer owner; public final File backupFile; public final int kind;
    public DatabaseRestoreClickListener(DatabaseTransfer owner, File backupFile, int kind) { this.owner = owner; this.backupFile = backupFile; this.kind = kind; }
    @Override public final void onClick(DialogInterface dialog, int which) { switch (kind) {
    case 0:
        // While the radio is operating, the restore is refused: the backup is deleted by name from
        // the app's databases and the user is told to stop first.
        final Context context = this.owner.activity; final ActivityBinding binding = (ActivityBinding)this.owner.transferDeps; if(binding.isOperating()) { this.owner.activity.deleteDatabase(this.backupFile.getName()); binding.showMessage(context.getString(R.string.operator_database_stop_first)); return; }
        // The progress dialog cannot be cancelled by the user; it goes to ResultHandler, which
        // both the queued task and its consumer receive.
        Dialog progress = new AlertDialog.Builder(context).setTitle(R.string.operator_database_restore_confirm).setMessage(R.string.operator_database_restoring).setCancelable(false).create(); progress.show(); binding.showMessage(context.getString(R.string.operator_database_restoring)); RadioOperatingController controller = (RadioOperatingController) this.owner.dependencies;
        SelectionState state = new SelectionState(this.owner, this.backupFile, 0); ResultHandler handler = new ResultHandler(this.owner, progress, this.backupFile, 8);
        controller.enqueue(new CallbackTask(controller, this.backupFile, state, handler, 16),
                new ActionConsumer(12, controller, handler));
        return;
    default:
        // Context.deleteDatabase removes the app database whose name matches the backup file's
        // name.
        this.owner.activity.deleteDatabase(this.backupFile.getName()); return; } } }
