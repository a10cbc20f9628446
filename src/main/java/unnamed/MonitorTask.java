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
        // The handler's session key is the PSKReporter live monitor that started the subscription.
        // Both branches act only when it still accepts this callsign and monitor pair. Otherwise the
        // task does nothing.
        final RadioLogger logger = (RadioLogger) owner.sessionKey;
        switch (mode) {
        case 0: {
            if (logger.isAccepted(callsign, monitor)) {
                // The dead client is dropped, so the next refresh starts a new subscription.
                logger.current.compareAndSet(monitor, null);
                logger.lastCallsign = "";
                logger.status = "offline";
                logger.dispatcher.log("PSKReporter monitor offline: ".concat(label));
            }
            break;
        }
        default: {
            if (logger.isAccepted(callsign, monitor)) {
                logger.statusText = "MQTT live";
                logger.status = "subscribed " + logger.lastCallsign;
                logger.dispatcher.log("PSKReporter monitor subscribed: ".concat(label));
            }
            break;
        }
        }
    }
}
