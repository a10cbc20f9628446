package unnamed;

/**
 * The getters read under this object's lock.
 */
public final class StatusSnapshot2 {
    public boolean active;
    public long lastUpdatedMillis;
    public long intervalMillis;
    public String message;

    public synchronized long getLastUpdatedMillis() {
        return this.lastUpdatedMillis;
    }

    public synchronized boolean isActive() {
        return this.active;
    }

    /** As a transmit gate: open while no inhibit is active (the status panel's gateOpen). */
    public synchronized boolean isOpen() {
        return !this.active;
    }
}
