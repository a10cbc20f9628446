/*
 * Runs one prepared SQL statement against a database and returns its rows as a list of
 * ActivationLocation. The latitude, longitude, limit, category and altitude values are bound by
 * position. Positions 1 to 8 are fixed, the categories fill positions from 9 upward, and the
 * altitude pair and a fixed cap of 2000 are placed after them using categoryCount. execute owns
 * the statement and closes it in finally, even when binding or stepping throws.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Binds the location search parameters, runs the query and maps each row to an ActivationLocation. */
public final class LocationQuery implements Query {
    public final String sql;
    public final double minLatitude, maxLatitude, minLongitude, maxLongitude;
    public final double minAltitude, maxAltitude;
    public final int limit, categoryCount;
    public final List<String> categories;

    public LocationQuery(String sql, double minLatitude, double maxLatitude, int limit,
                  double minLongitude, double maxLongitude, List<String> categories,
                  int categoryCount, double minAltitude, double maxAltitude) {
        this.sql = sql; this.minLatitude = minLatitude; this.maxLatitude = maxLatitude;
        this.limit = limit; this.minLongitude = minLongitude; this.maxLongitude = maxLongitude;
        this.categories = categories; this.categoryCount = categoryCount;
        this.minAltitude = minAltitude; this.maxAltitude = maxAltitude;
    }

    @Override public Object execute(Object database) {
        ArrayList<ActivationLocation> result = new ArrayList<>();
        SqlStatement cursor = ((Database) database).prepare(sql);
        try {
            // bindDouble takes the value first and the index second, while bindLong, bindText and
            // bindNull take the index first.
            cursor.bindDouble(minLatitude, 1);
            cursor.bindDouble(maxLatitude, 2);
            cursor.bindLong(3, limit);
            cursor.bindDouble(minLongitude, 4);
            cursor.bindDouble(maxLongitude, 5);
            // Positions 6 to 8 repeat limit and the longitude pair, so the same values are bound
            // at two sets of positions.
            cursor.bindLong(6, limit);
            cursor.bindDouble(minLongitude, 7);
            cursor.bindDouble(maxLongitude, 8);
            int index = 9;
            for (String category : categories) {
                // A null category is bound as SQL NULL rather than skipped, so every list entry
                // takes up one position.
                if (category == null) cursor.bindNull(index);
                else cursor.bindText(index, category);
                index++;
            }
            // These positions come from categoryCount, not from the loop's index, so they line up
            // only when categoryCount equals categories.size(). Example: 3 categories fill
            // positions 9 to 11, the altitude values go to 12 to 15, and the 2000 cap goes to 16.
            cursor.bindDouble(minAltitude, categoryCount + 9);
            cursor.bindDouble(minAltitude, categoryCount + 10);
            cursor.bindDouble(maxAltitude, categoryCount + 11);
            cursor.bindDouble(maxAltitude, categoryCount + 12);
            cursor.bindLong(categoryCount + 13, 2000L);
            // Column indexes are resolved once, before the loop, and then reused for every row.
            int id = CursorUtil.getColumnIndexOrThrow(cursor, "locationId");
            int name = CursorUtil.getColumnIndexOrThrow(cursor, "displayName");
            int type = CursorUtil.getColumnIndexOrThrow(cursor, "geometry");
            int latitude = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
            int longitude = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
            while (cursor.step()) {
                // The three text columns become null when the column is NULL. Latitude and
                // longitude are read with getDouble, with no null check.
                result.add(new ActivationLocation(
                        cursor.isNull(id) ? null : cursor.getString(id),
                        cursor.isNull(name) ? null : cursor.getString(name),
                        cursor.isNull(type) ? null : cursor.getString(type),
                        cursor.getDouble(latitude), cursor.getDouble(longitude)));
            }
        } finally { cursor.close(); }
        return result;
    }
}
