/*
 * Location listener with two behaviours chosen by mode. Mode 0 waits for one GPS fix that carries
 * a valid clock. It then stops updates, clears the GNSS state and hands the fix to the tracker.
 * Any other mode keeps each in-range live fix on the tracker's controller. Provider loss is
 * reported as a status in mode 0, and in the other modes it stops live GNSS.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;

public final class GpsLocationListener2 implements LocationListener {
   public final int mode;
   public final OperatorPanel tracker;

   public GpsLocationListener2(OperatorPanel tracker, int mode) {
      this.mode = mode;
      this.tracker = tracker;
   }

   @Override
   public final void onLocationChanged(Location location) {
      switch (this.mode) {
         case 0: {
            ClockOwnerRef controller = (ClockOwnerRef)this.tracker.state;
            try {
               // Only a fix carrying both a UTC time and an elapsed-realtime stamp is accepted.
               if (location != null && location.getTime() > 0L && location.getElapsedRealtimeNanos() > 0L) {
                  // Updates are stopped and the GNSS state is cleared before onFreshLocation, so
                  // no later fix arrives once a clocked one has been accepted.
                  this.tracker.stopGpsUpdates();
                  ((GnssState)this.tracker.gpsState).clear();
                  this.tracker.onFreshLocation(location);
                  return;
               }

               controller.log("GPS supplied location without a valid UTC clock; waiting for another fix.");
               if (location != null) {
                  // A fix without a clock is still passed on with a distinct label and both flags
                  // false, and updates keep running.
                  controller.applyFix(location, "GPS location (clock unavailable)", false, false);
               }
               return;
            } catch (RuntimeException | LinkageError e) {
               this.tracker.reportStatus("GPS fix could not be processed: " + e.getMessage());
               return;
            }
         }
         default: {
            ClockOwnerRef controller = (ClockOwnerRef)this.tracker.state;
            if (location != null) {
               try {
                  double latitude = location.getLatitude();
                  double longitude = location.getLongitude();
                  // NaN, infinite or out-of-range coordinates are dropped silently; accepted fixes
                  // are retained as a new Location made with the copy constructor.
                  if (Double.isFinite(latitude) && latitude >= -90.0 && latitude <= 90.0
                        && Double.isFinite(longitude) && longitude >= -180.0 && longitude <= 180.0) {
                     controller.retainLocation(new Location(location));
                  }
               } catch (RuntimeException | LinkageError e) {
                  controller.warn("Live activation GNSS fix could not be retained: " + e.getMessage());
               }
            }
            return;
         }
      }
   }

   @Override
   public final void onProviderDisabled(String provider) {
      switch (this.mode) {
         case 0:
            this.tracker.reportStatus("GPS provider disabled before lock.");
            return;
         default:
            ((ClockOwnerRef)this.tracker.state).log("Live GNSS location stopped because the GPS provider was disabled.");
            this.tracker.stopLiveGnss();
      }
   }
}
