package unnamed;

import android.content.Context;

/**
 * Builders for the catalogue databases, the same builder StationUtils.databaseBuilder makes.
 */
public final class DatabaseFactory {
    private DatabaseFactory() {
    }

    public static DatabaseBuilder builder(Context context, Class klass, String name) {
        return StationUtils.databaseBuilder(context, klass, name);
    }
}
