package unnamed;

/**
 * One write of an OperatorDao, run by DatabaseExecutor inside a transaction. Kind 1 stores an
 * activity session row: it is inserted, or updated in place when its id is already stored.
 */
public class DaoWriteTask implements Executable {
    public final OperatorDao dao;
    public final Object entity;
    public final int kind;

    public DaoWriteTask(OperatorDao dao, Object entity, int kind) {
        this.dao = dao;
        this.entity = entity;
        this.kind = kind;
    }

    @Override
    public Object execute(Object connection) {
        switch (this.kind) {
            case 1:
                ConfigSnapshot2 row = (ConfigSnapshot2) this.entity;
                // The session adapters bind the OperatorActivitySession shape of the same columns.
                OperatorActivitySession session = new OperatorActivitySession(row.label, row.type, row.rawSpec,
                        row.entries, row.timestamp, row.period, row.enabled, row.persistent, row.flagI, row.flagJ,
                        row.flagK, row.flagL, row.flagM);
                this.dao.stationQueries.upsert((DatabaseConnection) connection, session);
                return null;
            default:
                throw new IllegalStateException("unknown write kind " + this.kind);
        }
    }
}
