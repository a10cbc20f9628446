package unnamed;

import java.util.function.Consumer;

/**
 * Told when a backup could not be queued on the log store (kind 0, the session backup): the
 * failure is logged, and shown as an alert when the user asked for the backup.
 */
public final class BackupFailureHandler implements Consumer {
    public final RadioOperatingController owner;
    public final boolean interactive;
    public final int kind;

    public BackupFailureHandler(RadioOperatingController owner, boolean interactive, int kind) {
        this.owner = owner;
        this.interactive = interactive;
        this.kind = kind;
    }

    @Override
    public void accept(Object failure) {
        String message = "Session backup queue failed: " + RadioOperatingController.failureMessage((Throwable) failure);
        owner.log(message);
        if (interactive) {
            ((SessionHost) owner.third).showAlert(message);
        }
    }
}
