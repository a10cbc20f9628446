package unnamed;

/**
 * Writes one operator activity session row, run inside a write transaction by DatabaseExecutor
 * (the input is the transaction's connection). Kind 1 stores the row whether or not its id is
 * already there: an existing session is updated in place, so the row always holds the values
 * given.
 */
public final class ActivityInsertTask implements Executable {
    public final OperatorDao dao;
    public final OperatorActivitySession session;
    public final int kind;

    public ActivityInsertTask(OperatorDao dao, OperatorActivitySession session, int kind) {
        this.dao = dao;
        this.session = session;
        this.kind = kind;
    }

    @Override
    public Object execute(Object connection) {
        switch (kind) {
            case 1:
                // stationQueries pairs the operator_activity_sessions insert with its update.
                dao.stationQueries.upsert((DatabaseConnection) connection, session);
                return null;
            default:
                throw new IllegalArgumentException("ActivityInsertTask kind " + kind);
        }
    }
}
