/*
 * Formats a transfer failure into a localized message, using the error's message or name, and
 * routes it by mode when run.
 */
package unnamed;

import app.belleto.app.R;

/**
 * Reports a failed database restore (mode 0) or export on the owning transfer.
 */
public final class DatabaseErrorNotifier implements Runnable {
    public final DatabaseTransfer owner;
    public final Throwable error;

    public DatabaseErrorNotifier(DatabaseTransfer owner, Throwable error, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.error = error;
    }

    /**
     * Export failures are shown through the transfer's binding, while restore failures go through
     * the owner's showRestoreFailure.
     */
    @Override public final void run() { int i = this.mode; Throwable error = this.error; DatabaseTransfer owner = this.owner; switch (i) {
        default:
            ((ActivityBinding) owner.transferDeps).show(owner.activity.getString(R.string.operator_database_export_failed, DatabaseTransfer.messageOrName(error)));
            break;
        case 0:    owner.showRestoreFailure(owner.activity.getString(R.string.operator_database_restore_failed, DatabaseTransfer.messageOrName(error)));
            break;
    }
 }
    /**
     * Any mode other than 0 selects the export path.
     */
    public final int mode;
}
