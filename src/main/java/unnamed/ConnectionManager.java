package unnamed;

import java.io.Closeable;

/**
 * The connections of one open database: the primary pool the queries run on, an optional second
 * pool (null when the driver keeps only one), and the writable handle once it has been opened.
 * Closing the database closes the primary pool first, then the second one.
 */
public class ConnectionManager {
    public final Closeable primary;
    public final Closeable secondary;
    // Null until the first connection opens the database; a closed handle reports !isOpen().
    public volatile DatabaseHandle handle;

    public ConnectionManager(Closeable primary, Closeable secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
