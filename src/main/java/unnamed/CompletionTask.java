package unnamed;

import java.util.function.Consumer;

/**
 * Receives the outcome of a settings save on the main thread (RuntimeServiceHub.runSave), told
 * apart by kind: 2 is the final-73 choice of an activation. A failed save is reported in the
 * activity's log before the waiting callback gets the outcome, as the station settings saves do.
 */
public final class CompletionTask implements Consumer<Outcome> {
    public final int kind;
    /** The settings access of the save: its primary is the activity's bridge. */
    public final AppSupport owner;
    public final Consumer callback;

    public CompletionTask(int kind, AppSupport owner, Consumer callback) {
        this.kind = kind;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void accept(Outcome outcome) {
        if (kind != 2) {
            throw new IllegalStateException("CompletionTask kind " + kind + " has no action.");
        }
        if (!outcome.success) {
            ((MainActivityBridge) owner.primary).logMessage("Final 73 setting was not saved: " + outcome.message);
        }
        callback.accept(outcome);
    }
}
