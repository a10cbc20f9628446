package unnamed;

import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;

import app.belleto.app.MainActivity;

/**
 * Follows the station's position for the grid and the clock: GPS updates (gnss, held by the
 * activation dialogs and started on foreground), the positions the system already knows (fixes),
 * the location settings (tracking) and whether a refresh is running (indicator).
 */
public final class LocationEngine {
    /** A fix older than 30 minutes is stale, as the station status strip counts it. */
    public static final long MAX_FIX_AGE_MS = 1_800_000L;

    public final MainActivity host;
    public final SharedPreferences preferences;
    public final LocationManager manager;
    public final Handler handler;
    public final Callbacks callbacks;
    public final SettingsStore tracking;
    public final LocationSource fixes;
    public final GnssMonitor gnss;
    public final LocationIndicator indicator = new LocationIndicator();

    public LocationEngine(MainActivity host, SharedPreferences preferences, LocationManager manager, Handler handler,
            Callbacks callbacks) {
        this.host = host;
        this.preferences = preferences;
        this.manager = manager;
        this.handler = handler;
        this.callbacks = callbacks;
        this.tracking = new SettingsStore(preferences, 1, false);
        this.fixes = new LocationSource(this);
        this.gnss = new GnssMonitor(new GnssState(), manager, handler, tracking, fixes);
    }

    /** The oldest fix that still counts as the station's position. */
    public static long maxFixAge() {
        return MAX_FIX_AGE_MS;
    }

    /**
     * Re-reads whether the GPS provider is on, marking the refresh as running; the caller clears
     * the indicator once it has checked the fix.
     */
    public void refresh() {
        indicator.setBusy(true);
        boolean enabled;
        try {
            enabled = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException e) {
            enabled = false;
        }
        GnssState state = gnss.state;
        synchronized (state) {
            state.enabled = enabled;
        }
    }
}
