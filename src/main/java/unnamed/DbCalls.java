package unnamed;

/**
 * Runs a DAO task against a database, as DatabaseExecutor.execute does.
 */
public final class DbCalls {
    private DbCalls() {
    }

    public static Object perform(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return DatabaseExecutor.execute(database, readOnly, inTransaction, task);
    }
}
