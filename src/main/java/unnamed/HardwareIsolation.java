package unnamed;

/**
 * Hardware isolation: while active, the app keeps its hands off USB hardware (a USB permission
 * request is suppressed and logged instead). reason says why it was entered.
 */
public final class HardwareIsolation {
    public volatile boolean active;
    public volatile String reason = "";

    public synchronized void enter(String reason) {
        this.reason = reason == null ? "" : reason;
        this.active = true;
    }

    public synchronized void exit() {
        this.active = false;
        this.reason = "";
    }
}
