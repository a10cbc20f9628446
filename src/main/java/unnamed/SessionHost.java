package unnamed;

import android.app.AlertDialog;

import app.belleto.app.MainActivity;

import java.time.Instant;

/**
 * What the operating controllers need from the screen while a session runs: its log, alerts, the
 * main thread, and the station's callsign, grid and mode.
 */
public final class SessionHost {
    public final MainActivity activity;
    public final ActivityBinding binding;
    public final RuntimeServiceHub hub;

    public SessionHost(ActivityBinding binding, RuntimeServiceHub hub) {
        this.activity = binding.activity;
        this.binding = binding;
        this.hub = hub;
    }

    public void log(String message) {
        binding.log(message);
    }

    public void showAlert(String message) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            binding.log(message);
            return;
        }
        activity.runOnUiThread(new AlertTask(this, message));
    }

    public void runOnMain(Runnable task) {
        activity.runOnUiThread(task);
    }

    public FtMode currentMode() {
        return binding.currentMode();
    }

    /** The station callsign as saved in the settings, upper case; "" when none is set. */
    public String ownCallsign() {
        return new SettingsStore(activity.preferences, -1, false).getCallsign();
    }

    /** The station grid as saved in the settings, upper case; "" when none is set. */
    public String stationGrid() {
        return new SettingsStore(activity.preferences, -1, false).getGrid();
    }

    /**
     * The operating session as it is now, for a session backup (StateExporter.toJson writes it and
     * RadioPanelController.loadSavedState reads it back): the station settings, the radio's
     * frequency, the local TX history, the activation and the QSO state, which the backup keeps
     * only while a QSO is under way.
     */
    public ConfigSnapshot snapshotSession() {
        ConfigSnapshot snapshot = new ConfigSnapshot();
        snapshot.revision = binding.now();
        snapshot.label = Instant.ofEpochMilli(snapshot.revision).toString();
        PolicySnapshot settings = hub.readSettings();
        snapshot.config = new ModeSettings(settings.callsign(), settings.grid(), settings.jurisdiction(),
                settings.mode(), settings.txOffset(), settings.txOffsetLocked(), settings.cqWatchdog(),
                settings.messageRetry());
        snapshot.timeoutMillis = binding.bridge.dialFrequencyHz();
        snapshot.filters = activity.spots.copyDecodes();
        snapshot.activation = binding.currentActivation();
        QsoSession qso = activity.qsoSession;
        synchronized (qso) {
            snapshot.session = new WorkspacePage(qso.qsoState.snapshot(), qso.startTime, qso.allowed, qso.closeout,
                    qso.draft, null, qso.suppressed);
        }
        return new ConfigSnapshot(snapshot);
    }

    /** Shows one alert dialog on the main thread. */
    public static final class AlertTask implements Runnable {
        public final SessionHost host;
        public final String message;

        public AlertTask(SessionHost host, String message) {
            this.host = host;
            this.message = message;
        }

        @Override
        public void run() {
            if (host.activity.isFinishing() || host.activity.isDestroyed()) {
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(host.activity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            host.binding.trackDialog(dialog);
            dialog.show();
        }
    }
}
