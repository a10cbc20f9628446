package unnamed;

/**
 * Runs a DAO task against a database, as DatabaseExecutor.execute does.
 */
public final class DatabaseUtil {
    private DatabaseUtil() {
    }

    public static Object internalTransaction(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return DatabaseExecutor.execute(database, readOnly, inTransaction, task);
    }
}
