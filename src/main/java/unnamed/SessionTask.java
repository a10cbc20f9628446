package unnamed;

/**
 * A step that runs on the UI thread for the activity session. Kind 2 is the follow-up of a
 * startup or restore (ModeChangeAction kind 8): the panels are redrawn from the state that the
 * startup restored.
 */
public final class SessionTask implements Runnable {
    public final int kind;
    public final ActivitySession session;

    public SessionTask(int kind, ActivitySession session) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public void run() {
        if (kind != 2) {
            throw new IllegalStateException("SessionTask kind " + kind + " has no action.");
        }
        session.refreshUi();
    }
}
