package unnamed;

/**
 * One write of a catalog DAO, run by DatabaseExecutor in a transaction (CatalogRepository). Kind 18
 * stores a chunk of POTA park rows, kind 19 the POTA catalog state row (given as the
 * LastSessionRecord the repository reads back), kind 23 the SOTA catalog state row.
 */
public final class DaoAction implements Executable {
    public final int kind;
    public final Object dao;
    public final Object value;

    public DaoAction(int kind, Object dao, Object value) {
        this.kind = kind;
        this.dao = dao;
        this.value = value;
    }

    @Override
    public Object execute(Object connection) {
        Database db = (Database) connection;
        switch (kind) {
            case 18:
                ((LruCache2) ((LogbookRepository) dao).cache).putAll(db, (Iterable) value);
                return null;
            case 19: {
                LastSessionRecord record = (LastSessionRecord) value;
                // The state adapter binds the row's own shape; LastSessionRecord.of is the inverse.
                PotaCatalogState state = new PotaCatalogState(record.stateId, record.id, record.limit,
                        record.startMillis, record.endMillis, record.name, record.label);
                ((LruCache2) ((LogbookRepository) dao).settings).put(db, state);
                return null;
            }
            case 23:
                // The SOTA DAO keeps no adapters; the sota_catalog_state writer is LruCache2 kind 12.
                new LruCache2(12).put(db, (Generation) value);
                return null;
            default:
                throw new IllegalStateException("unknown catalog write " + kind);
        }
    }
}
