package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.SystemClock;

/**
 * GPS location updates for the clock and the grid: started while someone holds GNSS (see
 * AppSupport.acquireLock/releaseGnss), with the shared GnssState, the location preferences (store),
 * where the last known location comes from (source) and the newest fix (lastFix), which it hands to
 * the clock's GPS tracker.
 */
public class GnssMonitor implements LocationListener {
    public final GnssState state;
    public final LocationManager manager;
    public final Handler handler;
    public Object store;
    public Object source;
    public volatile Location lastFix;

    public GnssMonitor(GnssState state, LocationManager manager, Handler handler, Object store, Object source) {
        this.state = state;
        this.manager = manager;
        this.handler = handler;
        this.store = store;
        this.source = source;
    }

    /** Requests GPS updates unless they run already; a refused request leaves tracking off and marks the refresh failed. */
    public void start() {
        synchronized (state) {
            if (state.tracking) {
                return;
            }
            state.tracking = true;
            state.acquiring = true;
            state.startedAt = SystemClock.elapsedRealtime();
        }
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this, handler.getLooper());
            // Without a fix the search ends as the clock tracker's own does (startTracking): its
            // 45 s lock timeout, on its handler, which a search begun there removes and posts anew.
            OperatorPanel clockTracker = ((LocationSource) source).owner.host.clockHolder.service.gnssTracker;
            ((Handler) clockTracker.metrics).removeCallbacks((Runnable) clockTracker.callback);
            ((Handler) clockTracker.metrics).postDelayed((Runnable) clockTracker.callback, 45000L);
        } catch (SecurityException | IllegalArgumentException e) {
            synchronized (state) {
                state.tracking = false;
                state.acquiring = false;
                state.refreshFailed = true;
            }
        }
    }

    /** Removes the GPS updates; the clock keeps a time it already took from GPS. */
    public void stop() {
        manager.removeUpdates(this);
        state.finish(true);
    }

    /** A fix can be asked for: the GPS provider is on and no request waits for its fix. */
    public boolean canRequest() {
        boolean enabled;
        try {
            enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException e) {
            enabled = false;
        }
        synchronized (state) {
            return enabled && state.pendingRequests == 0;
        }
    }

    /**
     * Asks for a fresh fix; known (the last known location, or null) stands as the fix until the
     * new one arrives.
     */
    public void requestFix(Location known) {
        if (known != null && lastFix == null) {
            lastFix = known;
        }
        synchronized (state) {
            state.pendingRequests++;
        }
        start();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null || !LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            return;
        }
        lastFix = location;
        synchronized (state) {
            state.lastFixAt = SystemClock.elapsedRealtime();
            state.acquiring = false;
            state.pendingRequests = 0;
        }
        // The clock's GPS lock takes the fix as its own GPS listener does (GnssListener kind 0):
        // UTC and the grid follow GPS until the clock holds GPS time.
        OperatorPanel clockTracker = ((LocationSource) source).owner.host.clockHolder.service.gnssTracker;
        if (!((GnssState) clockTracker.status).hasFix()) {
            new GnssListener(clockTracker, 0).onLocationChanged(location);
        }
    }
}
