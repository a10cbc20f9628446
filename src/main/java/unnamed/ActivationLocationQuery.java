/*
 * Runs one nearest-first SQL query over activation_locations and maps each returned row to an
 * ActivationLocation. The constructor fixes a latitude band, a longitude range with a dateline
 * flag, and a center point. execute binds these into the query's seventeen placeholders, steps the
 * statement, reads five columns by name, and closes the statement before returning the list. Any
 * failure is rethrown unchecked through rethrow.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ActivationLocationQuery implements Executable {
  public final double minLatitude;
  public final double maxLatitude;
  /**
   * 0 selects longitudes between minLongitude and maxLongitude. 1 selects longitudes at or above
   * minLongitude or at or below maxLongitude, so min 170 and max -170 match 175 and -175. Any
   * other value makes both branches false and matches no row.
   */
  public final int crossesDateline;
  public final double minLongitude;
  public final double maxLongitude;
  public final double centerLatitude;
  public final double centerLongitude;

  public ActivationLocationQuery(double minLatitude, double maxLatitude,
      int crossesDateline, double minLongitude, double maxLongitude,
      double centerLatitude, double centerLongitude) {
    this.minLatitude = minLatitude;
    this.maxLatitude = maxLatitude;
    this.crossesDateline = crossesDateline;
    this.minLongitude = minLongitude;
    this.maxLongitude = maxLongitude;
    this.centerLatitude = centerLatitude;
    this.centerLongitude = centerLongitude;
  }

  /**
   * Expects a Database as its argument and returns a List of ActivationLocation, which is empty
   * when no row matches.
   */
  @Override
  public final Object execute(Object _arg0) {
    try {
      final Database _database = (Database) _arg0;
      // The sort key is the squared latitude offset plus the squared longitude offset, where the
      // longitude offset wraps past 180. For example, center -179 and longitude 179 differ by 358,
      // which becomes 2, so a row 1 degree north scores 1 + 4 = 5. Rows with equal scores are
      // ordered by locationId.
      final String _sql = "" + "SELECT * FROM activation_locations WHERE latitude BETWEEN ? AND ? AND ((? = 0 AND longitude BETWEEN ? AND ?) OR (? = 1 AND (longitude >= ? OR longitude <= ?))) ORDER BY ((latitude - ?) * (latitude - ?)) + ((CASE WHEN ABS(longitude - ?) > 180.0 THEN 360.0 - ABS(longitude - ?) ELSE ABS(longitude - ?) END) * (CASE WHEN ABS(longitude - ?) > 180.0 THEN 360.0 - ABS(longitude - ?) ELSE ABS(longitude - ?) END)), locationId LIMIT ?";
      final SqlStatement _statement = _database.prepare(_sql);
      // argIndex is pre-incremented, so binding starts at placeholder 1, and the calls below must
      // follow the placeholder order in the SQL exactly.
      var argIndex = 0;
      try {
        _statement.bindDouble(this.minLatitude, ++argIndex);         // 1  min_latitude
        _statement.bindDouble(this.maxLatitude, ++argIndex);         // 2  max_latitude
        _statement.bindLong(++argIndex, this.crossesDateline);       // 3  crosses
        _statement.bindDouble(this.minLongitude, ++argIndex);        // 4  min_longitude
        _statement.bindDouble(this.maxLongitude, ++argIndex);        // 5  max_longitude
        _statement.bindLong(++argIndex, this.crossesDateline);       // 6  crosses
        _statement.bindDouble(this.minLongitude, ++argIndex);        // 7  min_longitude
        _statement.bindDouble(this.maxLongitude, ++argIndex);        // 8  max_longitude
        _statement.bindDouble(this.centerLatitude, ++argIndex);      // 9  center_latitude
        _statement.bindDouble(this.centerLatitude, ++argIndex);      // 10 center_latitude
        // Six copies of the center longitude are needed because the wrap CASE is written twice,
        // once for each factor of the square, and each CASE uses it three times.
        _statement.bindDouble(this.centerLongitude, ++argIndex);     // 11 wrap check
        _statement.bindDouble(this.centerLongitude, ++argIndex);     // 12 wrapped delta
        _statement.bindDouble(this.centerLongitude, ++argIndex);     // 13 delta
        _statement.bindDouble(this.centerLongitude, ++argIndex);     // 14 wrap check
        _statement.bindDouble(this.centerLongitude, ++argIndex);     // 15 wrapped delta
        _statement.bindDouble(this.centerLongitude, ++argIndex);     // 16 delta
        _statement.bindLong(++argIndex, 2000L);                      // 17 limit
        final int _cursorIndexOfLocationId = BelletoUtils.getColumnIndexOrThrow(_statement, "locationId");
        final int _cursorIndexOfDisplayName = BelletoUtils.getColumnIndexOrThrow(_statement, "displayName");
        final int _cursorIndexOfGeometry = BelletoUtils.getColumnIndexOrThrow(_statement, "geometry");
        final int _cursorIndexOfLatitude = BelletoUtils.getColumnIndexOrThrow(_statement, "latitude");
        final int _cursorIndexOfLongitude = BelletoUtils.getColumnIndexOrThrow(_statement, "longitude");
        final List<ActivationLocation> _collection = new ArrayList<>();
        while (_statement.step()) {
          final String _tmpLocationId;
          if (_statement.isNull(_cursorIndexOfLocationId)) {
            _tmpLocationId = null;
          } else {
            _tmpLocationId = _statement.getText(_cursorIndexOfLocationId);
          }
          final String _tmpDisplayName;
          if (_statement.isNull(_cursorIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _statement.getText(_cursorIndexOfDisplayName);
          }
          final String _tmpGeometry;
          if (_statement.isNull(_cursorIndexOfGeometry)) {
            _tmpGeometry = null;
          } else {
            _tmpGeometry = _statement.getText(_cursorIndexOfGeometry);
          }
          final double _tmpLatitude;
          _tmpLatitude = _statement.getDouble(_cursorIndexOfLatitude);
          final double _tmpLongitude;
          _tmpLongitude = _statement.getDouble(_cursorIndexOfLongitude);
          _collection.add(new ActivationLocation(_tmpLocationId,_tmpDisplayName,_tmpGeometry,_tmpLatitude,_tmpLongitude));
        }
        return _collection;
      } finally {
        // Closing here runs both after the rows are mapped and when any step throws, so the
        // statement is released on either path.
        _statement.close();
      }
    } catch (final Throwable _exception) {
      throw rethrow(_exception);
    }
  }

  // Rethrows any throwable unchecked, without wrapping it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
