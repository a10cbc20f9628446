package unnamed;

/**
 * Runs a DAO task against a database, as DatabaseExecutor.execute does.
 */
public final class DatabaseCalls {
    private DatabaseCalls() {
    }

    public static Object perform(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return DatabaseExecutor.execute(database, readOnly, inTransaction, task);
    }

    public static Object performBlocking(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return DatabaseExecutor.execute(database, readOnly, inTransaction, task);
    }
}
