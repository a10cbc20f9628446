package unnamed;

import android.content.SharedPreferences;
import android.location.Location;

import app.belleto.app.MainActivity;

/**
 * The clock controller as its time sources see it: they report progress and problems through it
 * and ask it whether a GPS clock is in use. Messages go to the controller's status log.
 */
public final class ClockOwnerRef {
    public final ClockController service;
    // The grid settings live in the same preferences as the clock's.
    public final ClockSettings clock;

    public ClockOwnerRef(ClockController service) {
        this.service = service;
        this.clock = new ClockSettings(service.clockPrefs);
    }

    public void log(String message) {
        service.statusSink.logMessage(message);
    }

    /** A state change the operator should see, such as a timeout and what happens next. */
    public void report(String message) {
        service.statusSink.logMessage(message);
    }

    public void warn(String message) {
        service.statusSink.logMessage(message);
    }

    public boolean hasGpsClock() {
        return service.hasGnssFix();
    }

    /** A GPS state the operator should see next to the grid. */
    public void status(String message) {
        service.statusSink.logStatus(message);
    }

    /** Redraws what shows the clock and the grid after the GPS state changed. */
    public void refresh() {
        service.statusSink.refreshRadioState();
        // The strip's UTC and grid cells and the open clock section follow the clock's redraw.
        ((ClockHost) ((MainActivity) service.activity).controllers.clockHost).refreshClock();
    }

    /** Whether the GPS clock is in use, so that stopping GPS updates keeps it running. */
    public boolean isEnabled() {
        return service.isGnssEnabled();
    }

    /** Asks through the activity's location launcher, whose result starts or stops the GPS tracking. */
    public void requestPermission() {
        ServiceStatus permission = ((MainActivity) service.activity).serviceStatus;
        permission.enabled = true;
        ((PickerLauncher) permission.source).run();
    }

    /**
     * Stores a fix as the station location and turns it into the grid, keeping the stored grid
     * length (4 or 6). Only a locked fix (applyTime) becomes the GPS time anchor, and only a
     * locked fix that also replaces the manual clock drops the manual anchor; a provisional or
     * live fix moves the grid alone. All keys go in one edit, so readers see them together.
     */
    public void applyFix(Location fix, String source, boolean applyTime, boolean replaceManualClock) {
        SharedPreferences preferences = service.clockPrefs.preferences;
        double latitude = fix.getLatitude();
        double longitude = fix.getLongitude();
        String grid = locator(latitude, longitude, preferences.getInt("grid_length", 4));
        SharedPreferences.Editor editor = preferences.edit()
                .putBoolean("auto_gps_grid", true)
                .putString("grid", grid)
                .putLong("gps_latitude_bits", Double.doubleToRawLongBits(latitude))
                .putLong("gps_longitude_bits", Double.doubleToRawLongBits(longitude));
        long utcMillis = fix.getTime();
        long elapsedNanos = fix.getElapsedRealtimeNanos();
        // The time anchor needs both stamps and a known boot, like the other stored clocks.
        if (applyTime && utcMillis > 0L && elapsedNanos > 0L && service.bootCount >= 0) {
            editor.putLong("gps_time_unix_ms", utcMillis)
                    .putLong("gps_time_elapsed_nanos", elapsedNanos)
                    .putInt("gps_time_boot_count", service.bootCount);
            if (replaceManualClock) {
                editor.remove("manual_time_unix_ms")
                        .remove("manual_time_elapsed_nanos")
                        .remove("manual_time_boot_count");
            }
        }
        editor.apply();
        log("Grid " + grid + " from " + source + (applyTime ? " (clock anchor stored)" : ""));
    }

    /**
     * Keeps a live fix taken during an activation as the station position. The grid and the
     * clock anchor stay as they are: live updates only follow where the station is.
     */
    public void retainLocation(Location fix) {
        service.clockPrefs.preferences.edit()
                .putLong("gps_latitude_bits", Double.doubleToRawLongBits(fix.getLatitude()))
                .putLong("gps_longitude_bits", Double.doubleToRawLongBits(fix.getLongitude()))
                .apply();
    }

    /** The Maidenhead locator of a position: 4 characters, or 6 when length is 6 or more. */
    public static String locator(double latitude, double longitude, int length) {
        return ActivationUtils.toGridLocator(latitude, longitude, length);
    }
}
