/*
 * Passes GPS fixes from Android location updates to the owning MapCacheManager's download queue as
 * latitude and longitude, and ignores the status and provider callbacks.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class GpsLocationListener implements LocationListener {
    public final MapCacheManager owner;

    public GpsLocationListener(MapCacheManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // A fix is used only while the owner is active, only if the owner still holds this exact
        // listener, and only for the "gps" provider, so a listener that has been replaced stops
        // feeding the queue and null locations are dropped.
        if (owner.active && owner.locationListener == this && location != null && "gps".equals(location.getProvider())) {
            try {
                owner.downloadQueue.updatePosition(location.getLatitude(), location.getLongitude());
            } catch (RuntimeException | LinkageError exception) {
                owner.reportError(exception);
            }
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

}
