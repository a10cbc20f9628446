package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * What the setup panel shows of the Hunter: whether it runs, its last status line, the stations it
 * has queued, why it last stopped (Hunter.stopReason: 1 none, 2 operator, 3 start unavailable,
 * 4 context changed, 5 state unavailable, 6 candidates unavailable, 7 cancellation failed,
 * 8 session limit, 9 one station) and since when that state holds.
 */
public final class HunterSession {
    public final boolean active;
    public final String status;
    public final int stopReason;
    public final long sinceMs;
    private final List stations;

    public HunterSession(boolean active, String status, List stations, int stopReason, long sinceMs) {
        this.active = active;
        this.status = status == null ? "" : status;
        this.stations = stations == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(stations);
        this.stopReason = stopReason;
        this.sinceMs = sinceMs;
    }

    /** Takes the hunter's state now; status and sinceMs are the host's last status line and its time. */
    public static HunterSession of(Hunter hunter, String status, long sinceMs) {
        return new HunterSession(hunter.running, status, hunter.getQueuedCalls(), hunter.stopReason, sinceMs);
    }

    public List stations() {
        return stations;
    }
}
