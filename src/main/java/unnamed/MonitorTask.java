package unnamed;

/**
 * Runnable that reports a PSKReporter monitor state change for one callsign. Mode 0 reports it
 * offline, and any other mode reports it subscribed.
 */
public final class MonitorTask implements Runnable {
    public final int mode;
    public final LogbookRepository owner;
    public final String callsign;
    public final MqttClient monitor;
    public final String label;

    public MonitorTask(LogbookRepository owner, String callsign, MqttClient monitor, String label, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.callsign = callsign;
        this.monitor = monitor;
        this.label = label;
    }

    @Override
    public final void run() {
        // Both branches act only when onLog accepts this callsign and monitor pair. Otherwise the
        // task does nothing.
        switch (mode) {
        case 0: {
            final SpotManager sessionManager = (SpotManager) owner.sessionManager;
            if (sessionManager.onLog(callsign, monitor)) {
                sessionManager.syncSpots(callsign, monitor);
                sessionManager.status.info("PSKReporter monitor offline: ".concat(label));
            }
            break;
        }
        default: {
            final SpotManager sessionManager = (SpotManager) owner.sessionManager;
            if (sessionManager.onLog(callsign, monitor)) {
                sessionManager.suspend();
                sessionManager.showMessage("MQTT live", true);
                sessionManager.status.info("PSKReporter monitor subscribed: ".concat(label));
            }
            break;
        }
        }
    }
}
