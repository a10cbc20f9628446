/*
 * Mutable state holder for a single QSO attempt. It keeps its owner, start time, manual flag and
 * current station state, plus sets of sent and received calls and lifecycle flags. Callers change
 * the fields directly.
 */
package unnamed;

import java.util.HashSet;

public final class QsoTracker {
    public final Opportunity owner;
    public final boolean manual;
    public final long startTime;
    public final HashSet sentCalls = new HashSet();
    public final HashSet receivedCalls = new HashSet();
    public StationState state;
    /**
     * Starts at -1 rather than 0, and elapsed starts at 0.
     */
    public long lastUpdate = -1L;
    public long elapsed;
    public boolean started;
    public boolean finished;
    public boolean failed;
    public boolean cancelled;
    public boolean paused;

    public QsoTracker(Opportunity owner, long startTime, StationState state, boolean manual) {
        this.owner = owner;
        this.startTime = startTime;
        this.state = state;
        this.manual = manual;
    }

}
