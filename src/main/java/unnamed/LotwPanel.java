package unnamed;

/**
 * What the LoTW screen and its upload manager reach the app through: background work runs on the
 * screen's scoped tasks (refused once the screen closes), results are posted to the UI thread,
 * log lines go to the app log, operator-attention messages are shown, the station callsign comes
 * from the settings and readiness from the network probe.
 */
public final class LotwPanel implements MessageChannel {
    public final MainActivityBridge bridge;
    public final ScopedTasks tasks;
    public final SettingsStore preferences;
    public final NetworkProbe network;

    public LotwPanel(MainActivityBridge bridge, ScopedTasks tasks, SettingsStore preferences, NetworkProbe network) {
        this.bridge = bridge;
        this.tasks = tasks;
        this.preferences = preferences;
        this.network = network;
    }

    /** False when the screen's tasks are closed and the work was not taken. */
    @Override
    public boolean submit(Runnable task, String name) {
        return tasks.submit(task, name);
    }

    public void runOnUi(Runnable task) {
        bridge.postToUi(task);
    }

    public void postOnHandler(Runnable task) {
        runOnUi(task);
    }

    @Override
    public void publish(String message) {
        bridge.logInfoToFile(message);
    }

    public void log(String message) {
        publish(message);
    }

    public void trace(String message) {
        publish(message);
    }

    @Override
    public void reject(String reason) {
        bridge.showMessage(reason);
    }

    @Override
    public String takeMessage() {
        return preferences.getCallsign();
    }

    @Override
    public boolean isReady() {
        return network.isAvailable();
    }

    /** The app clock, in UTC milliseconds. */
    public long currentTime() {
        return bridge.now();
    }
}
