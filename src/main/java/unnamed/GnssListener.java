package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * GPS listener registered by OperatorPanel. Kind 0 feeds the clock-correction lock (fresh fixes),
 * kind 1 the live location used while choosing an activation. GpsLocationListener2 does both jobs
 * for the same panel and modes (a lock needs a fix with both clock stamps and ends the updates; a
 * live fix only keeps the station position), so this is the name OperatorPanel registers it under.
 */
public final class GnssListener implements LocationListener {
    public final OperatorPanel panel;
    public final int kind;
    private final GpsLocationListener2 listener;

    public GnssListener(OperatorPanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
        this.listener = new GpsLocationListener2(panel, kind);
    }

    @Override
    public final void onLocationChanged(Location location) {
        listener.onLocationChanged(location);
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
        listener.onProviderDisabled(provider);
    }
}
