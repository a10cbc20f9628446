package unnamed;

/**
 * The radio startup that queued a StartupAttempt. When the previous session's cleanup could not be
 * confirmed, cleanupFailed is raised and the failure goes out through its app support.
 */
public final class RadioStartup {
    public final AppSupport support;
    public volatile boolean cleanupFailed;

    public RadioStartup(AppSupport support) {
        this.support = support;
    }
}
