package unnamed;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

/**
 * The corruption handler for read-only opens of backup and snapshot files. Android's default
 * handler deletes a corrupt database file; a backup under inspection must stay as it is, so this
 * one only closes the handle and throws, and the check that opened the file reports it unusable.
 */
public final class JsonlSchemaHandler implements DatabaseErrorHandler {
    @Override
    public void onCorruption(SQLiteDatabase database) {
        String path = database == null ? "(unknown)" : database.getPath();
        try {
            if (database != null && database.isOpen()) {
                database.close();
            }
        } catch (RuntimeException ignored) {
            // Closing a corrupt handle may fail too; the file is kept either way.
        }
        throw new IllegalStateException("Backup database is corrupt and was left unchanged: " + path);
    }
}
