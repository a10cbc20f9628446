package unnamed;

/**
 * What the logbook's deletion job reaches the app through: the bridge gives the app clock and
 * posts to the UI thread, naming names the backup taken first.
 */
public final class AppHandle {
    public final MainActivityBridge app;
    public final BackupNaming naming;

    public AppHandle(MainActivityBridge app, BackupNaming naming) {
        this.app = app;
        this.naming = naming;
    }
}
