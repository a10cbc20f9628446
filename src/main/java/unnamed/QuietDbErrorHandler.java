/*
 * onCorruption returns without acting, so where this handler is installed Android's default
 * handling, which deletes a corrupt database file, never runs.
 */
package unnamed;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

/** Ignores database corruption reports. */
public final class QuietDbErrorHandler implements DatabaseErrorHandler
{
    @Override
    public void onCorruption(
        final SQLiteDatabase database
    ) {
    }

}
