/*
 * Database work that reads the POTA parks of one generation inside a latitude band and a longitude
 * range, mapping each row to a PotaPark. Mode 0 matches longitudes between the two bounds; mode 1
 * matches longitudes at or above the minimum or at or below the maximum, a range that wraps past
 * ±180. The statement is closed when the work ends.
 */
package unnamed;

import java.util.ArrayList;

public final class ParkQuery implements Executable {
   public final long generation;
   public final double minLatitude;
   public final double maxLatitude;
   public final int mode;
   public final double minLongitude;
   public final double maxLongitude;

   public ParkQuery(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude, int mode, long generation) {
      super();
      this.generation = generation;
      this.minLatitude = minLatitude;
      this.maxLatitude = maxLatitude;
      this.mode = mode;
      this.minLongitude = minLongitude;
      this.maxLongitude = maxLongitude;
   }

   @Override
   public final Object execute(Object db) {
      long generation = this.generation;
      double minLat = this.minLatitude;
      double maxLat = this.maxLatitude;
      int mode = this.mode;
      double minLong = this.minLongitude;
      double maxLong = this.maxLongitude;
      // BETWEEN is inclusive at both ends; each branch of the OR has its own placeholders, and a
      // mode other than 0 or 1 matches no rows.
      SqlStatement statement = ((Database)db)
         .compileStatement(
            "SELECT * FROM pota_parks WHERE generation = ? AND latitude BETWEEN ? AND ? AND ((? = 0 AND longitude BETWEEN ? AND ?) OR (? = 1 AND (longitude >= ? OR longitude <= ?)))"
         );

      try {
         statement.bindLong(1, generation);
         // bindDouble takes the value before the index.
         statement.bindDouble(minLat, 2);
         statement.bindDouble(maxLat, 3);
         long modeValue = mode;
         // Mode and both longitude bounds are bound twice, once for each branch, at indexes 4-6
         // and 7-9.
         statement.bindLong(4, modeValue);
         statement.bindDouble(minLong, 5);
         statement.bindDouble(maxLong, 6);
         statement.bindLong(7, modeValue);
         statement.bindDouble(minLong, 8);
         statement.bindDouble(maxLong, 9);
      // Column indexes are looked up by name once, before the row loop.
      int generationCol = BelletoUtils.getColumnIndexOrThrow(statement, "generation");
      int referenceCol = BelletoUtils.getColumnIndexOrThrow(statement, "reference");
      int nameCol = BelletoUtils.getColumnIndexOrThrow(statement, "name");
      int locationCol = BelletoUtils.getColumnIndexOrThrow(statement, "location");
      int latCol = BelletoUtils.getColumnIndexOrThrow(statement, "latitude");
      int lonCol = BelletoUtils.getColumnIndexOrThrow(statement, "longitude");
      ArrayList results = new ArrayList();

         while(statement.moveNext()) {
            long park = statement.getLong(generationCol);
            // Text columns may be NULL and map to null; generation, latitude and longitude are
            // read directly.
            String reference = statement.isNull(referenceCol) ? null : statement.getString(referenceCol);
            String parkName = statement.isNull(nameCol) ? null : statement.getString(nameCol);
            String location = statement.isNull(locationCol) ? null : statement.getString(locationCol);
            double lat = statement.getDouble(latCol);
            double lon = statement.getDouble(lonCol);
            results.add(new PotaPark(park, reference, parkName, location, lat, lon));
         }

         return results;
      } finally {
         statement.close();
      }
   }
}
