/*
 * Immutable geographic bounding box with a centre point, marked by a closed flag; the constructor
 * rejects any value that is out of range.
 */
package unnamed;

public final class GeoBounds {
   public final double minLatitude;
   public final double maxLatitude;
   public final double minLongitude;
   public final double maxLongitude;
   public final boolean closed;
   public final double centerLatitude;
   public final double centerLongitude;

   public GeoBounds(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude, boolean closed, double centerLatitude, double centerLongitude) {
      // Every value must be finite and inside ±90 latitude and ±180 longitude. Minimum latitude
      // may not exceed maximum latitude, but the longitudes are only range-checked, so
      // minLongitude may be larger than maxLongitude.
      if (Double.isFinite(minLatitude) && Double.isFinite(maxLatitude) && !(minLatitude < -90.0) && !(maxLatitude > 90.0) && !(minLatitude > maxLatitude) && Double.isFinite(minLongitude) && Double.isFinite(maxLongitude) && !(minLongitude < -180.0) && !(minLongitude > 180.0) && !(maxLongitude < -180.0) && !(maxLongitude > 180.0) && Double.isFinite(centerLatitude) && !(centerLatitude < -90.0) && !(centerLatitude > 90.0) && Double.isFinite(centerLongitude) && !(centerLongitude < -180.0) && !(centerLongitude > 180.0)) {
         this.minLatitude = minLatitude;
         this.maxLatitude = maxLatitude;
         this.minLongitude = minLongitude;
         this.maxLongitude = maxLongitude;
         this.closed = closed;
         this.centerLatitude = centerLatitude;
         this.centerLongitude = centerLongitude;
      } else {
         Checks.fail("Activation location bounds are invalid");
         // Checks.fail always throws; this only satisfies the compiler.
         throw null;
      }
   }
}
