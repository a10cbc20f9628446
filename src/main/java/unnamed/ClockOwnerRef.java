package unnamed;

/**
 * The clock controller as its time sources see it: they report progress and problems through it
 * and ask it whether a GPS clock is in use. Messages go to the controller's status log.
 */
public final class ClockOwnerRef {
    public final ClockController service;
    // The grid settings live in the same preferences as the clock's.
    public final ClockSettings clock;

    public ClockOwnerRef(ClockController service) {
        this.service = service;
        this.clock = new ClockSettings(service.clockPrefs);
    }

    public void log(String message) {
        service.statusSink.logMessage(message);
    }

    /** A state change the operator should see, such as a timeout and what happens next. */
    public void report(String message) {
        service.statusSink.logMessage(message);
    }

    public void warn(String message) {
        service.statusSink.logMessage(message);
    }

    public boolean hasGpsClock() {
        return service.hasGnssFix();
    }
}
