package unnamed;

import java.util.function.Consumer;

/**
 * Runs once a settings edit is on storage: the caller gets the before/after change, and the hub
 * logs when the operating settings actually changed.
 */
public final class SettingsCommitCallback implements Runnable {
    public final RuntimeServiceHub hub;
    public final Consumer callback;
    public final SettingsChange change;

    public SettingsCommitCallback(RuntimeServiceHub hub, Consumer callback, SettingsChange change) {
        this.hub = hub;
        this.callback = callback;
        this.change = change;
    }

    @Override
    public void run() {
        if (change.changed()) {
            hub.logMessage("Settings saved: " + change.after.callsign() + " " + change.after.mode());
        }
        callback.accept(change);
    }
}
