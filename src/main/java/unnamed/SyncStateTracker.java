/*
 * Synchronized holder of a sync run's state code, record count, times and message; the times start
 * at -1.
 */
package unnamed;

public final class SyncStateTracker {
    public final long pollIntervalMs = Math.max(0L, 200L);
    public int state = 1;
    public long recordCount;
    public long firstTime = -1L;
    public long lastTime = -1L;
    public long deadline = -1L;
    public long updateTime = -1L;
    public String message = "";

    public final synchronized void fail(String msg) {
        this.state = 6;
        this.message = msg;
    }

    public final synchronized boolean isActive() {
        // Needs at least one record and any state other than 1.
        return recordCount > 0L && state != 1;
    }

    public final synchronized RadioStateSnapshot snapshot(long now) {
        // Example: state 5 with deadline 1000 is connected at now 1000 but not at 999; a deadline
        // of -1 never qualifies.
        boolean connected = state == 1
                || (state == 5 && deadline >= 0L && now >= deadline);
        return new RadioStateSnapshot(
                state, recordCount, updateTime, firstTime,
                lastTime, deadline, message, connected);
    }

}
