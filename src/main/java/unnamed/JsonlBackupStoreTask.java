package unnamed;

/**
 * A write of one QSO timeline row, run in a transaction on the operator database. Kind 1 inserts a
 * new timeline (the DAO's timeline insert adapter) and answers its row id, -1 when nothing was
 * inserted.
 */
public final class JsonlBackupStoreTask implements Executable {
    public final OperatorDao dao;
    public final TimelineRecord timeline;
    public final int kind;

    public JsonlBackupStoreTask(OperatorDao dao, TimelineRecord timeline, int kind) {
        this.dao = dao;
        this.timeline = timeline;
        this.kind = kind;
    }

    @Override
    public Object execute(Object connection) {
        Database database = (Database) connection;
        LruCache2 timelineInsert = (LruCache2) dao.runQueries.primary;
        return Long.valueOf(timelineInsert.insertAndReturnId(database, timeline));
    }
}
