package unnamed;

import java.util.List;

/**
 * A write of a list in one database call. Kinds 0 and 1 run a prune statement that keeps one
 * session's retained rows: the session id binds the first placeholder and each retained id the
 * next ones, in list order; the result is the number of rows removed. Kind 3 writes the CQ
 * candidate overrides of an operator DAO, inserting each row or updating it when its id exists.
 */
public final class ListDispatcher implements Executable {
    public final int kind;
    public final Object source;
    public final String sessionId;
    public final List items;

    public ListDispatcher(String sql, String sessionId, List retainedIds, int kind) {
        this.kind = kind;
        this.source = sql;
        this.sessionId = sessionId;
        this.items = retainedIds;
    }

    public ListDispatcher(OperatorDao dao, List rows, int kind) {
        this.kind = kind;
        this.source = dao;
        this.sessionId = null;
        this.items = rows;
    }

    @Override
    public final Object execute(Object connection) {
        Database db = (Database) connection;
        switch (kind) {
            case 0:
            case 1: {
                SqlStatement statement = db.prepare((String) source);
                try {
                    if (sessionId == null) {
                        statement.bindNull(1);
                    } else {
                        statement.bindString(1, sessionId);
                    }
                    int index = 2;
                    for (Object id : items) {
                        if (id == null) {
                            statement.bindNull(index);
                        } else if (id instanceof Number) {
                            statement.bindLong(index, ((Number) id).longValue());
                        } else {
                            statement.bindString(index, id.toString());
                        }
                        index++;
                    }
                    statement.step();
                } finally {
                    statement.close();
                }
                return Integer.valueOf(AdifParser.changeCount(db));
            }
            case 3:
                ((OperatorDao) source).operatorQueries.upsertAll((DatabaseConnection) db, items);
                return null;
            default:
                throw new IllegalStateException("Unknown list write " + kind);
        }
    }
}
