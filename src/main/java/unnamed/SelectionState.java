package unnamed;

import app.belleto.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import kotlin.Unit;

/**
 * The operator database restore step (kind 0), a suspending block run to its end on the log
 * store's queue (CallbackTask 16). It restores the copied backup into the operator database,
 * reloads the log view, drops the copy and restarts the screen. A failure is thrown to the
 * runner, which hands its message to the restore's failure handler; the copy is kept for it.
 */
public final class SelectionState implements BinaryFunction {
    public final DatabaseTransfer owner;
    public final File backupFile;
    public final int kind;

    public SelectionState(DatabaseTransfer owner, File backupFile, int kind) {
        this.owner = owner;
        this.backupFile = backupFile;
        this.kind = kind;
    }

    @Override
    public final Object apply(Object scope, Object completion) {
        return await(scope, (Dispatcher) completion);
    }

    /** The restore never suspends: it runs on the calling thread and returns Unit when done. */
    public final Object await(Object scope, Dispatcher completion) {
        final ActivityBinding binding = (ActivityBinding) owner.transferDeps;
        final MainActivity activity = binding.activity;
        LogbookManager logbook = activity.logbookManager;
        // LogbookManager.restoreDatabase only logs a missing database, so it is refused here to
        // reach the failure handler instead of reporting a restore that did not happen.
        if (logbook == null || logbook.database == null) {
            throw new IllegalStateException("The operator database is unavailable for full restore.");
        }
        try {
            // The stamp names the rollback copy taken before the restore.
            logbook.restoreDatabase(backupFile, binding.formatStamp(Clock.source.getAsLong()));
        } catch (IOException failure) {
            throw new UncheckedIOException(DatabaseTransfer.messageOrName(failure), failure);
        }
        logbook.notifyChanged("operator database restore");
        activity.deleteDatabase(backupFile.getName());
        // The progress dialog cannot be cancelled; the screen is rebuilt on the restored data,
        // which also removes it.
        activity.runOnUiThread(() -> {
            binding.showMessage("Database restore complete.");
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.recreate();
            }
        });
        return Unit.INSTANCE;
    }
}
