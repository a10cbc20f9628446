/*
 * Runs one of two ignore actions for a callsign against the SpotCacheManager held in the
 * AppLogger's store, then has the logger announce it. Mode 0 stores a timed PolicyEntry keyed by
 * the base callsign. Any other mode ties the ignore to the running activation and does nothing if
 * none is active. Both paths notify the manager's listener only when the callsign yields a
 * non-empty base callsign.
 */
package unnamed;

import app.belleto.app.R;

/** Ignores a station either for fifteen minutes or for the current activation. */
public final class IgnoreStationTask implements Runnable {
    public final int mode;
    public final AppLogger owner;
    public final String callsign;

    public IgnoreStationTask(AppLogger owner, String callsign, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.callsign = callsign;
    }

    @Override
    public final void run() {
        // Only 0 selects the timed path; every other value, negatives included, takes the
        // activation path.
        switch (mode) {
            case 0: {
                AppLogger repository = owner;
                String displayedCallsign = callsign;
                SpotCacheManager manager = ((SpotCacheManager) repository.store);
                // The manager lock covers the clock read and the cache write, and the cache lock
                // is taken inside it, so the nesting order is manager, then cache.
                synchronized (manager) {
                    long now = manager.clock.currentTimeMillis();
                    if (!CursorUtil.pickBaseCallsign(displayedCallsign).isEmpty())
                        manager.notifyListener(DecodeAction.TIMED_IGNORE);
                    IgnoreMap cache = manager.cache;
                    // 900,000 ms is fifteen minutes after the manager clock's time; the positive
                    // check below skips the entry if the sum does not exceed zero.
                    long expiresAt = now + 900_000L;
                    synchronized (cache) {
                        String baseCallsign = CursorUtil.pickBaseCallsign(displayedCallsign);
                        if (!baseCallsign.isEmpty() && expiresAt > 0L) {
                            cache.entries.put(baseCallsign, new PolicyEntry(1, expiresAt, baseCallsign, ""));
                        }
                    }
                }
                repository.notifyIgnored(
                        R.string.station_ignored_for_15_minutes,
                        displayedCallsign, "timed");
                return;
            }
            default: {
                AppLogger repository = owner;
                String displayedCallsign = callsign;
                SpotCacheManager manager = ((SpotCacheManager) repository.store);
                synchronized (manager) {
                    // The running activation, read from the hub's bridge as SpotCacheManager.lookup does.
                    Activation activation = ((MainActivityBridge) manager.clock.target).getQsoRecord();
                    // Without a running activation the task returns before notifying, so no
                    // ignored message is shown.
                    if (activation == null || !activation.isActive()) return;
                    if (!CursorUtil.pickBaseCallsign(displayedCallsign).isEmpty())
                        manager.notifyListener(DecodeAction.IGNORE);
                    manager.cache.setPolicy(
                            displayedCallsign, activation.id);
                }
                repository.notifyIgnored(
                        R.string.station_ignored_for_activation,
                        displayedCallsign, "activation");
                return;
            }
        }
    }
}
