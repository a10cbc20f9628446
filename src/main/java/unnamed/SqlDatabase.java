package unnamed;

import java.io.Closeable;

/**
 * Database handle that is Closeable, so it fits try-with-resources.
 */
public interface SqlDatabase
extends Closeable {
    public Connection2 getDatabase();

    public String getDatabaseName();

    public void setWriteAheadLoggingEnabled(boolean enabled);
}
