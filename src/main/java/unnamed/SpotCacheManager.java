/*
 * Keeps timed callsign ignores in an IgnoreMap and reads them against the hub's clock. Both
 * snapshot and lookup first check, under the map's lock, for a single-count entry whose timeout
 * has passed, and notify the listener with TIMED_IGNORE if they find one. Then they prune or check
 * the map with the same time. Both methods are synchronized on the manager as well.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Consumer;

public final class SpotCacheManager {
    public IgnoreMap cache = new IgnoreMap(6);
    /**
     * volatile, so a listener set from another thread is seen by the next notification.
     */
    public volatile Consumer listener = new UiTaskConsumer(3);
    public final RuntimeServiceHub clock;

    public SpotCacheManager(RuntimeServiceHub clock) {
        this.clock = clock;
    }

    public final void notifyListener(DecodeAction action) {
        // Listener failures are swallowed so a snapshot or lookup still completes.
        try {
            this.listener.accept(action);
        } catch (RuntimeException | LinkageError e) {
        }
    }

    public final synchronized ArrayList snapshot() {
        long now = this.clock.currentTimeMillis();
        IgnoreMap ignoreMap = this.cache;
        boolean expired = false;
        synchronized (ignoreMap) {
            Iterator it = ignoreMap.entries.values().iterator();
            while (it.hasNext()) {
                PolicyEntry entry = (PolicyEntry) it.next();
                // An entry counts as expired when its count is 1 and its timeout is at or before
                // now: a timeout of 1000 with now = 1000 matches. The first match is enough.
                if (entry.count == 1 && entry.timeoutMillis <= now) {
                    expired = true;
                    break;
                }
            }
        }
        if (expired) {
            notifyListener(DecodeAction.TIMED_IGNORE);
        }
        // Pruning uses the same now as the check above, so the entries that triggered the
        // notification are the ones removed.
        return this.cache.pruneExpired(now);
    }

    public final synchronized PolicyResult lookup(String callsign) {
        boolean z;
        // The hub's target is the activity bridge. Only a running activation scopes ignores (as
        // IgnoreStationTask sets them); the normal log counts as none.
        Activation logged = ((MainActivityBridge) this.clock.target).getQsoRecord();
        Activation ownLocation = logged != null && logged.isActive() ? logged : null;
        long now = this.clock.currentTimeMillis();
        IgnoreMap ignoreMap = this.cache;
        synchronized (ignoreMap) {
            // Entries are keyed by the base callsign from pickBaseCallsign, not by the raw
            // callsign.
            PolicyEntry entry = (PolicyEntry) ignoreMap.entries.get(BelletoUtils.pickBaseCallsign(callsign));
            z = true;
            if (entry != null) {
                // The notification fires only when the entry exists, has a count of 1 and its
                // timeout has passed.
                if (entry.count != 1 || entry.timeoutMillis > now) {
                    z = false;
                }
            } else {
                z = false;
            }
        }
        if (z) {
            notifyListener(DecodeAction.TIMED_IGNORE);
        }
        // Activation-scoped ignores match the running activation's id; without one, "" is passed.
        return this.cache.check(now, callsign, ownLocation == null ? "" : ownLocation.id);
    }
}
