package unnamed;

import java.util.List;

/**
 * Inserts a list of rows of one operator-database table, run inside a write transaction by
 * DatabaseExecutor (the input is the transaction's connection). kind: 0 activation references,
 * 1 QSO service events, 2 QSO activity references.
 */
public final class DaoListTask implements Executable {
    public final OperatorDao dao;
    public final List rows;
    public final int kind;

    public DaoListTask(OperatorDao dao, List rows, int kind) {
        this.dao = dao;
        this.rows = rows;
        this.kind = kind;
    }

    @Override
    public Object execute(Object connection) {
        Clock adapter;
        switch (kind) {
            case 0:
                adapter = (Clock) dao.qsoEventQueries.primary;
                break;
            case 1:
                // QSO events go to operator_qso_events through the event rows' own adapter.
                dao.recordCache.putAll((Database) connection, rows);
                return null;
            case 2:
                adapter = (Clock) dao.recentQueries.primary;
                break;
            default:
                throw new IllegalArgumentException("DaoListTask kind " + kind);
        }
        adapter.insertAll((SqlConnection) connection, rows);
        return null;
    }
}
