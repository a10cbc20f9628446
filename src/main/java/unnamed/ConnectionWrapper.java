/*
 * Adapts a DatabaseConnection to the DatabaseHandle interface. Compiling, preparing, isOpen, close
 * and toString pass straight through. For query and execute, a connection that is itself a
 * DatabaseHandle gets the whole call. Otherwise the SQL is prepared, its arguments bound by
 * bindAll and the statement stepped, and it is closed in a finally block.
 */
package unnamed;

import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * A connection handed to the database callbacks and migrations as a DatabaseHandle: every call
 * goes to the wrapped connection. A connection that is no handle itself gets its queries stepped
 * through a prepared statement into a cursor, and its statements bound and stepped once.
 */
public final class ConnectionWrapper implements DatabaseHandle {
    public final DatabaseConnection connection;

    public ConnectionWrapper(DatabaseConnection connection) {
        this.connection = connection;
    }

    @Override
    public SqlStatement compileStatement(String sql) {
        return connection.compileStatement(sql);
    }

    @Override
    public boolean isOpen() {
        return connection.isOpen();
    }

    @Override
    public SqlStatement prepare(String sql) {
        return connection.prepare(sql);
    }

    @Override
    public Cursor query(RuntimeServiceHub query) {
        if (connection instanceof DatabaseHandle) {
            return ((DatabaseHandle) connection).query(query);
        }
        // The SQL comes from the query's target and the arguments from its collaborator; both are
        // cast, so other types throw ClassCastException.
        SqlStatement statement = connection.prepare((String) query.target);
        try {
            bindAll(statement, (Object[]) query.collaborator);
            MatrixCursor rows = null;
            while (statement.moveNext()) {
                int count = statement.getColumnCount();
                // The column names are read once, at the first row, to build the cursor's header.
                if (rows == null) {
                    String[] names = new String[count];
                    for (int i = 0; i < count; i++) {
                        names[i] = statement.getColumnName(i);
                    }
                    rows = new MatrixCursor(names);
                }
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    // Each non-null value is read as a string, so numbers come back as text in the
                    // cursor; SQL NULL stays null.
                    row[i] = statement.isNull(i) ? null : statement.getString(i);
                }
                rows.addRow(row);
            }
            // With no rows, the names are still read, so an empty result keeps its columns: three
            // columns and zero rows give a three-column cursor with count 0.
            if (rows == null) {
                int count = statement.getColumnCount();
                String[] names = new String[count];
                for (int i = 0; i < count; i++) {
                    names[i] = statement.getColumnName(i);
                }
                rows = new MatrixCursor(names);
            }
            return rows;
        } finally {
            // The cursor holds its own copies of the values, so it stays usable after the
            // statement is closed here.
            statement.close();
        }
    }

    @Override
    public void execute(String sql, Object[] args) {
        if (connection instanceof DatabaseHandle) {
            ((DatabaseHandle) connection).execute(sql, args);
            return;
        }
        SqlStatement statement = connection.prepare(sql);
        try {
            bindAll(statement, args);
            // Stepped just once and the result ignored, which fits statements that return no rows.
            statement.moveNext();
        } finally {
            statement.close();
        }
    }

    private static void bindAll(SqlStatement statement, Object[] args) {
        // Null arguments mean nothing is bound.
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            // SQLite parameters count from 1, so args[0] binds to ?1.
            int index = i + 1;
            if (value == null) {
                statement.bindNull(index);
            } else if (value instanceof byte[]) {
                statement.bindBlob(index, (byte[]) value);
            } else if (value instanceof Double || value instanceof Float) {
                statement.bindDouble(((Number) value).doubleValue(), index);
            } else if (value instanceof Number) {
                statement.bindLong(index, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                // A Boolean is stored as 1 or 0.
                statement.bindLong(index, ((Boolean) value) ? 1L : 0L);
            } else {
                // Any other object is bound as its toString text.
                statement.bindString(index, value.toString());
            }
        }
    }

    @Override
    public void close() throws Exception {
        connection.close();
    }

    @Override
    public String toString() {
        return connection.toString();
    }
}
