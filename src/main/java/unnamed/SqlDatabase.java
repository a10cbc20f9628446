package unnamed;

import java.io.Closeable;

/**
 * Database handle that is Closeable, so it fits try-with-resources.
 */
public interface SqlDatabase
extends Closeable {
    public Connection2 getDatabase();

    // The writable database under the names the repositories call it by.
    public default Connection2 getWritableDatabase() {
        return getDatabase();
    }

    public default Connection2 writableDatabase() {
        return getDatabase();
    }

    /** The writable database as the restore works on it: wrapped so statements run with arguments. */
    public default DatabaseHandle writable() {
        return DatabaseWrapper.of(getDatabase());
    }

    public String getDatabaseName();

    public void setWriteAheadLoggingEnabled(boolean enabled);
}
