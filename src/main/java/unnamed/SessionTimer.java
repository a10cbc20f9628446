package unnamed;

/**
 * The CQ response window of the spot-tap decision, kept in a shared CachedValue: restart() opens
 * it at the current time, and elapsed() gives the time it was opened (the "cqWindow=" the
 * authorization log prints), -1 once the value was reset.
 */
public final class SessionTimer {
    public final CachedValue window;

    public SessionTimer(CachedValue window) {
        this.window = window;
    }

    public void restart() {
        synchronized (window) {
            window.timestamp = Clock.nowMs();
        }
    }

    public long elapsed() {
        return window.getTimestamp();
    }
}
