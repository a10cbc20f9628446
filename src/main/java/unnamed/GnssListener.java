package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * GPS listener registered by OperatorPanel. Kind 0 feeds the clock-correction lock (fresh fixes),
 * kind 1 the live location used while choosing an activation.
 */
public final class GnssListener implements LocationListener {
    public final OperatorPanel panel;
    public final int kind;

    public GnssListener(OperatorPanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public final void onLocationChanged(Location location) {
        if (location == null) return;
        if (kind == 0) {
            panel.onFreshLocation(location);
        } else {
            // The fix is copied so later changes to the listener's object do not reach the presenter.
            ((ClockOwnerRef) panel.state).applyFix(new Location(location), "live GNSS location", false, false);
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
