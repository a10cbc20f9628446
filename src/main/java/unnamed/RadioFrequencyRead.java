package unnamed;

import java.util.function.Consumer;

/**
 * The manual-QSO frequency read, run on the guard's radio executor: when the rig is still on the
 * connection the read was asked on, the dial frequency the radio session last reported is taken
 * (none while it reports 0); after a reconnect nothing is read. The result goes to the callback
 * on the UI thread, which updates the form.
 */
public final class RadioFrequencyRead implements Runnable {
    public final RadioChangeGuard guard;
    public final long connectionId;
    public final String deviceName;
    public final Consumer callback;

    public RadioFrequencyRead(RadioChangeGuard guard, long connectionId, String deviceName, Consumer callback) {
        this.guard = guard;
        this.connectionId = connectionId;
        this.deviceName = deviceName;
        this.callback = callback;
    }

    @Override
    public void run() {
        RadioReadResult result;
        if (!guard.rig.isConnected() || guard.rig.connectionId() != connectionId) {
            guard.station.logByKind("Manual QSO frequency read skipped: the connection to " + deviceName + " changed");
            result = new RadioReadResult(null);
        } else {
            long frequencyHz = guard.station.dialFrequencyHz();
            result = new RadioReadResult(frequencyHz > 0L ? Long.valueOf(frequencyHz) : null);
            guard.station.logByKind("Manual QSO frequency read: " + deviceName + " "
                    + (frequencyHz > 0L ? frequencyHz + " Hz" : "no frequency"));
        }
        guard.station.activity.runOnUiThread(() -> callback.accept(result));
    }
}
