package unnamed;

import java.util.ArrayList;

/**
 * The transmit-opportunity evidence the coordinator keeps for diagnostics: records waiting to be
 * flushed, how many were lost, how many handed-off records are not yet confirmed delivered, and
 * the lost count already reported. Readers and writers synchronize on this object.
 */
public final class RetryScheduler {
    public final ArrayList<TxOpportunity> recentResults = new ArrayList<>();
    public long droppedCount;
    public long available;
    public long lastKnown;

    public synchronized void addEvent(TxOpportunity event) {
        recentResults.add(event);
    }

    /** A delivered (or abandoned) batch no longer counts as awaiting delivery; never below 0. */
    public synchronized void release(int count) {
        available = Math.max(0L, available - Math.max(0, count));
    }

    /** Marks lost evidence up to lost as reported, so the next flush reports only newer losses. */
    public synchronized void updateMax(long lost) {
        lastKnown = Math.max(lastKnown, lost);
    }
}
