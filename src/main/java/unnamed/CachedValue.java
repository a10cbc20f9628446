/*
 * Holds one value and a timestamp, guarded by the object's lock in most accessors, and plays
 * several roles depending on what value holds: a String cleared on match, a ReleaseToken compared
 * by id, a read-only list of map tile layers, or an OperatorPanel whose transmit session leads to
 * the activity's database service and rig poller. isValidFix is a standalone age check on a grid
 * fix.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class CachedValue implements StatusProvider, RxControl {
    public Object value;
    public long timestamp;

    public CachedValue() {
    }

    public CachedValue(Object value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    /**
     * Only one or two layers are accepted; value becomes an unmodifiable list built in a fresh
     * copy, so later changes to the caller's list don't show through.
     */
    public CachedValue(long timestamp, List layers) {
        if (layers == null || layers.isEmpty() || layers.size() > 2) {
            Log2.fail("Invalid map tile layer count");
            throw null;
        }

        this.timestamp = timestamp;

        ArrayList copy = new ArrayList<>(layers.size());
        Iterator iterator = layers.iterator();
        while (iterator.hasNext()) {
            CodeUtils.addNextNonNull(iterator, copy);
        }

        value = Collections.unmodifiableList(copy);
    }

    public static boolean isValidFix(String grid, long timestamp, long nowMillis) {
        // Example: timestamp 1,000 and nowMillis 61,000 give an age of 60,000 ms, under the
        // 120,000 ms limit, so the fix is valid; a timestamp after nowMillis gives a negative age
        // and is rejected.
        long ageMillis = nowMillis - timestamp;

        if (grid == null || grid.trim().isEmpty() || timestamp <= 0) {
            return false;
        }

        if (ageMillis < 0) {
            return false;
        }

        return ageMillis < 120_000L;
    }

    public synchronized void clear() {
        value = null;
        timestamp = 0L;
    }

    public boolean clearIfMatches(String value) {
        synchronized (this) {
            // value must be a String or null here; on a match clear() runs while this thread
            // already holds the lock, which Java monitors allow.
            String current = (String) this.value;
            if (current == null || !current.equals(value)) return false;
            clear();
        }
        return true;
    }

    /**
     * clear leaves timestamp 0 while reset leaves -1, so getTimestamp tells the two apart.
     */
    public synchronized void reset() {
        value = null;
        timestamp = -1L;
    }

    public synchronized long getTimestamp() {
        return timestamp;
    }

    public synchronized boolean hasValue() {
        return (ReleaseToken) value != null;
    }

    public synchronized boolean matches(ReleaseToken other) {
        if (other == null) return false;
        // Tokens match by id alone, not by object identity.
        return value != null && ((ReleaseToken) value).id == other.id;
    }

    @Override
    public void refresh() {
        MainActivityBridge host = (MainActivityBridge) ((RuntimeServiceHub) ((MainActivityBridge) ((CqTransmitBridge) ((OperatorPanel) value).txSession).host.bridge).activity.services.appServices).target;
        DatabaseService service = host.activity.databaseService;
        service.refreshStatus();
    }

    @Override
    public String getSummary() {
        CqTransmitBridge session = (CqTransmitBridge) ((OperatorPanel) value).txSession;
        long timestamp = this.timestamp;
        return ((MainActivityBridge) ((RuntimeServiceHub) ((MainActivityBridge) session.host.bridge).activity.services.appServices).target)
                .activity.databaseService
                .formatStatus(1, timestamp);
    }

    /**
     * As the CQ transmission's RX control (value: the CQ transmit panel, timestamp: its slot
     * start), as the QSO path's control does it: release() takes the activity's receive capture
     * away for the transmission, restore() gives it back after playback.
     */
    @Override
    public String release() {
        RigPoller capture = cqCapture();
        if (capture == null) {
            return "no RX capture";
        }
        capture.releaseForTransmit();
        return "RX capture released";
    }

    @Override
    public void restore() {
        RigPoller capture = cqCapture();
        if (capture != null) {
            capture.resumeAfterTransmit();
        }
    }

    private RigPoller cqCapture() {
        return ((CqTransmitBridge) ((OperatorPanel) value).txSession).host.activity.rigPoller;
    }
}
