package unnamed;

/**
 * Stores one QRZ logbook sync row (keyed by QSO record and book) in the operator database: the
 * row is inserted, or updated in place when the QSO already has a row for that book.
 */
public final class QrzSyncAction implements Executable {
    public final OperatorDao dao;
    public final QrzSyncRecord record;
    public final int kind;

    public QrzSyncAction(OperatorDao dao, QrzSyncRecord record, int kind) {
        this.dao = dao;
        this.record = record;
        this.kind = kind;
    }

    @Override
    public Object execute(Object database) {
        dao.syncQueries.upsert((DatabaseConnection) database, record);
        return null;
    }
}
