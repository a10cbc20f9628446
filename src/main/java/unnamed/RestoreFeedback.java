package unnamed;

import app.belleto.app.MainActivity;

/**
 * The database-restore feedback the attach builds over the restore set: the activity, the restore
 * storage (BackupManager, catalogs, restore bridge, app-state step), the dispatcher that reports
 * to the operator and the coordinator's start (2) and stop (3) steps of the feedback. The attach
 * publishes the restore set on the activity's AppState; closing the feedback (a shutdown hook,
 * ObjectTask 16) withdraws it again, so no restore starts once the activity shuts down.
 */
public final class RestoreFeedback implements AutoCloseable {
    public final MainActivity activity;
    public final StorageSet storage;
    public final ActivityBinding dispatcher;
    public final CoordinatorTask start;
    public final CoordinatorTask stop;
    private boolean closed;

    public RestoreFeedback(MainActivity activity, StorageSet storage, ActivityBinding dispatcher,
            CoordinatorTask start, CoordinatorTask stop) {
        this.activity = activity;
        this.storage = storage;
        this.dispatcher = dispatcher;
        this.start = start;
        this.stop = stop;
    }

    /** Withdraws this restore set from the app state, under its lock as the attach set it. */
    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        AppState state = activity.appState;
        if (state == null) {
            return;
        }
        synchronized (state) {
            if (state.restoreStorage == storage) {
                state.restoreStorage = null;
                state.restoreAvailable = false;
            }
        }
    }
}
