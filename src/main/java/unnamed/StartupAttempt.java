package unnamed;

/**
 * A start of the application that waits in RadioStartupHelper.timer until the previous radio
 * session's cleanup is confirmed. A strict attempt is not started after a cleanup; a non-strict
 * one is started on success and reported through its callback on failure.
 */
public final class StartupAttempt {
    public final boolean strict;
    /** Told when the attempt cannot run (a StartupCallback). */
    public final Object callback;
    /** Holds the sync session that startApplication initializes. */
    public final Object selection;

    public StartupAttempt(boolean strict, Object callback, Object selection) {
        this.strict = strict;
        this.callback = callback;
        this.selection = selection;
    }
}
