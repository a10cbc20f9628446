package unnamed;

/**
 * Opens database connections by file name (":memory:" for an in-memory one).
 */
public interface DatabaseDriver {
    DatabaseConnection openDatabase(String fileName);

    /** True when the driver keeps its own pool of connections, so callers need not share one. */
    boolean hasConnectionPool();
}
