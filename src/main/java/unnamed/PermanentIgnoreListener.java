package unnamed;

import android.content.DialogInterface;

/**
 * The confirmation button of the ignore dialog. Kind 1 ignores the station always (an ignore
 * entry of type 3, which never expires); any other kind takes the station off the ignore list
 * again. Both work on the base callsign, so W1AW/P and W1AW are one station.
 */
public final class PermanentIgnoreListener implements DialogInterface.OnClickListener {
    public final AppLogger owner;
    public final String callsign;
    public final int kind;

    public PermanentIgnoreListener(AppLogger owner, String callsign, int kind) {
        this.owner = owner;
        this.callsign = callsign;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SpotCacheManager manager = (SpotCacheManager) owner.store;
        String baseCallsign = CursorUtil.pickBaseCallsign(callsign);
        if (baseCallsign.isEmpty()) {
            return;
        }
        // The manager lock is held while the cache lock is taken, as in IgnoreStationTask.
        synchronized (manager) {
            IgnoreMap cache = manager.cache;
            synchronized (cache) {
                if (kind == 1) {
                    cache.entries.put(baseCallsign, new PolicyEntry(3, 0L, baseCallsign, ""));
                } else {
                    cache.entries.remove(baseCallsign);
                }
            }
            manager.notifyListener(DecodeAction.IGNORE);
        }
        owner.log(kind == 1 ? "Ignoring " + baseCallsign + " always" : "No longer ignoring " + baseCallsign);
    }
}
