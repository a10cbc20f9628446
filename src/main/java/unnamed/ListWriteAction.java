package unnamed;

import java.util.List;

/**
 * One batch write of the activation location catalog, run in a transaction on the catalog's
 * database. Kind 2 writes locations, kind 1 catalog references, kind 0 the program references
 * taken from a catalog source, and kind 4 the references derived by mapping one program onto
 * another: those are skipped where a reference is already stored, so a mapping never replaces
 * what a source said. The other kinds are plain inserts into the tables the import has cleared.
 */
public final class ListWriteAction implements Executable {
    public final int kind;
    public final DecodeQueue dao;
    public final List rows;

    public ListWriteAction(DecodeQueue dao, List rows, int kind) {
        this.kind = kind;
        this.dao = dao;
        this.rows = rows;
    }

    @Override
    public final Object execute(Object connection) {
        Database db = (Database) connection;
        DatabaseInsertAdapter adapter;
        switch (kind) {
            case 0:
                adapter = new DatabaseInsertAdapter(3);
                break;
            case 1:
                adapter = new DatabaseInsertAdapter(2);
                break;
            case 2:
                adapter = new DatabaseInsertAdapter(1);
                break;
            case 4:
                adapter = new DatabaseInsertAdapter(4);
                break;
            default:
                throw new IllegalStateException("Unknown catalog write " + kind);
        }
        adapter.insertAll(db::prepare, rows);
        return null;
    }
}
