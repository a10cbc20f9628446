package unnamed;

/**
 * One write of an OperatorDao, run by DatabaseExecutor inside a transaction. Kind 12 stores the
 * operator_runtime_state row (the current operating session): inserted, or updated in place
 * when its id is already stored.
 */
public final class DaoTask implements Executable {
    public final int kind;
    public final OperatorDao dao;
    public final Object row;

    public DaoTask(int kind, OperatorDao dao, Object row) {
        this.kind = kind;
        this.dao = dao;
        this.row = row;
    }

    @Override
    public Object execute(Object connection) {
        switch (this.kind) {
            case 12:
                this.dao.latestQueries.upsert((DatabaseConnection) connection, (OperatorRuntimeState) this.row);
                return null;
            default:
                throw new IllegalStateException("unknown write kind " + this.kind);
        }
    }
}
