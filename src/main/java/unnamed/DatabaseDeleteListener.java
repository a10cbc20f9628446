/*
 * Cancelling the dialog deletes the app database named after the given file, through the holder's
 * activity.
 */
package unnamed;

import android.content.DialogInterface;

import java.io.File;

/**
 * Deletes the named database when the dialog is cancelled.
 */
public final class DatabaseDeleteListener implements DialogInterface.OnCancelListener {
    public final DatabaseTransfer holder;
    public final File file;

    public DatabaseDeleteListener(DatabaseTransfer holder, File file) {
        this.holder = holder;
        this.file = file;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Only the file's name is passed, so its parent path plays no part in which database is
        // deleted.
        holder.activity.deleteDatabase(file.getName());
    }
}
