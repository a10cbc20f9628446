package unnamed;

import java.util.function.Consumer;

/**
 * Takes the failure of a task that the log-store controller could not queue. Kind 3 is the
 * timeline follow-up of a QSO already stored (TaskRunnable6 kind 8): the QSO stays logged, so the
 * failure is only written to the controller's log.
 */
public final class QueueFailureHandler implements Consumer {
    public final RadioOperatingController owner;
    public final int kind;

    public QueueFailureHandler(RadioOperatingController owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void accept(Object failure) {
        if (kind == 3) {
            owner.log("QSO timeline follow-up was not queued: "
                    + RadioOperatingController.failureMessage((Throwable) failure));
            return;
        }
        throw new IllegalStateException("No queue failure handler of kind " + kind);
    }
}
