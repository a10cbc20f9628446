/*
 * A synchronized counter around one action. advance runs the action once and discards any
 * RuntimeException or LinkageError, then bumps lastRun and attempts, sets state to 2, and returns
 * a snapshot. The nested snapshot call works because Java monitors are reentrant.
 */
package unnamed;

public final class RetryCounter {
    public volatile Runnable action;
    public long attempts;
    public int state;
    public long lastRun;

    public final synchronized TimeSlot snapshot() {
        return new TimeSlot(this.state, this.attempts, this.lastRun);
    }

    public final synchronized TimeSlot advance(String message) {
        try {
            this.action.run();
        } catch (RuntimeException | LinkageError e) {
        }
        this.lastRun++;
        this.state = 2;
        this.attempts++;
        return snapshot();
    }
}
