package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a location lookup by exact display name: binds the names to the first placeholders and the
 * row limit to the one after them, then maps each activation_locations row to an
 * ActivationLocation.
 */
public final class LocationRowMapper implements Executable {
    public final int placeholderCount;
    public final int limit;
    public final String sql;
    public final List<String> names;

    public LocationRowMapper(int placeholderCount, int limit, String sql, List<String> names) {
        this.placeholderCount = placeholderCount;
        this.limit = limit;
        this.sql = sql;
        this.names = names;
    }

    @Override
    public Object execute(Object database) {
        ArrayList<ActivationLocation> result = new ArrayList<>();
        SqlStatement cursor = ((Database) database).prepare(sql);
        try {
            // With no names the single placeholder binds SQL NULL, which matches nothing.
            if (names == null) {
                cursor.bindNull(1);
            } else {
                int index = 1;
                for (String name : names) {
                    if (name == null) cursor.bindNull(index);
                    else cursor.bindText(index, name);
                    index++;
                }
            }
            cursor.bindLong(placeholderCount + 1, limit);
            int id = CursorUtil.getColumnIndexOrThrow(cursor, "locationId");
            int name = CursorUtil.getColumnIndexOrThrow(cursor, "displayName");
            int type = CursorUtil.getColumnIndexOrThrow(cursor, "geometry");
            int latitude = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
            int longitude = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
            while (cursor.step()) {
                result.add(new ActivationLocation(
                        cursor.isNull(id) ? null : cursor.getString(id),
                        cursor.isNull(name) ? null : cursor.getString(name),
                        cursor.isNull(type) ? null : cursor.getString(type),
                        cursor.getDouble(latitude), cursor.getDouble(longitude)));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
