package unnamed;

import android.location.Location;
import android.location.LocationManager;

/**
 * Where positions come from for the engine's owner: the newest GPS fix, else the newest location
 * that the system still knows from the GPS or the network provider.
 */
public final class LocationSource {
    public final LocationEngine owner;

    public LocationSource(LocationEngine owner) {
        this.owner = owner;
    }

    /**
     * The newer of the GPS and network last known locations; null when neither provider has one or
     * the location permission is missing.
     */
    public Location lastKnown() {
        LocationManager manager = owner.manager;
        if (manager == null) {
            return null;
        }
        Location gps = lastKnown(manager, LocationManager.GPS_PROVIDER);
        Location network = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
        if (gps == null) {
            return network;
        }
        if (network == null) {
            return gps;
        }
        return network.getElapsedRealtimeNanos() > gps.getElapsedRealtimeNanos() ? network : gps;
    }

    /** The newest position as latitude and longitude: the GPS fix while there is one, else lastKnown(). */
    public LatLon latest() {
        Location fix = owner.gnss.lastFix;
        if (fix == null) {
            fix = lastKnown();
        }
        return fix == null ? null : new LatLon(fix.getLatitude(), fix.getLongitude());
    }

    private static Location lastKnown(LocationManager manager, String provider) {
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            // No permission, or the device has no such provider.
            return null;
        }
    }
}
