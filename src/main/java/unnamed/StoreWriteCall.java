package unnamed;

/**
 * One write to a reference catalog's state row, run in the catalog database's transaction:
 * kind 0 stores the WWBOTA catalog summary, kind 1 the POTA one, kind 2 the WWFF one. Each
 * replaces the single row (id 1) and returns null.
 */
public final class StoreWriteCall implements Executable {
    public final int kind;
    public final Object writer;
    public final Object row;

    public StoreWriteCall(int kind, Object writer, Object row) {
        this.kind = kind;
        this.writer = writer;
        this.row = row;
    }

    @Override
    public Object execute(Object db) {
        switch (kind) {
            case 0:
                ((ExchangeBuilder) writer).stateCache.insert((Database) db, (RecordSummary) row);
                return null;
            case 1:
                ((LruCache2) ((LogbookRepository) writer).settings).insert((Database) db, (PotaCatalogState) row);
                return null;
            case 2:
                ((RadioStartupHelper) writer).stateCache.insert((Database) db, (LogEntry) row);
                return null;
            default:
                throw new IllegalStateException("Unknown catalog write " + kind);
        }
    }
}
