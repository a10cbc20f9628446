package unnamed;

/**
 * A connection opened by a DatabaseDriver: the Database that the open callbacks and the bulk
 * writers work on.
 */
public interface DatabaseConnection extends Database {
}
