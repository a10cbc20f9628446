/*
 * Wraps a Connection2's SQLiteDatabase. prepare returns a Statement that collects bound values and
 * does nothing until it is stepped or asked for column information. At that point, a row-returning
 * statement opens a cursor through the typed query path, and any other statement is compiled and
 * executed once. execute and execSql bypass Statement and go straight to execSQL. bindValue is
 * shared by the cursor factory and the one-shot execution, so both map Java values to SQLite types
 * in the same way.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A framework SQLite database seen as the Database the DAO tasks, the open callbacks and the
 * migrations work on. Statements that give rows run as cursors; every other statement runs once
 * as a compiled SQLiteStatement when it is stepped.
 */
public final class DatabaseWrapper implements DatabaseConnection, DatabaseHandle {
    /**
     * All work goes through connection.database. close closes the whole connection, not just this
     * wrapper.
     */
    public final Connection2 connection;

    public DatabaseWrapper(Connection2 connection) {
        this.connection = connection;
    }

    public static DatabaseWrapper of(Connection2 connection) {
        return new DatabaseWrapper(connection);
    }

    @Override
    public SqlStatement compileStatement(String sql) {
        return prepare(sql);
    }

    @Override
    public boolean isOpen() {
        return connection.database.isOpen();
    }

    @Override
    public SqlStatement prepare(String sql) {
        // Checked only when a statement is prepared. A Statement made while the database was open
        // keeps its SQLiteDatabase reference and fails later, inside the framework, if the
        // database has since closed.
        if (!isOpen()) {
            throw new IllegalStateException("Database " + connection + " is closed.");
        }
        return new Statement(connection.database, sql);
    }

    @Override
    public Cursor query(RuntimeServiceHub query) {
        // Expects target to be the SQL string and collaborator an Object[] of arguments. Any other
        // types throw ClassCastException here.
        return query((String) query.target, (Object[]) query.collaborator);
    }

    /** Runs sql with args bound by their own types (a plain rawQuery would bind them all as text). */
    public Cursor query(String sql, Object[] args) {
        return query(connection.database, sql, args);
    }

    static Cursor query(SQLiteDatabase database, String sql, Object[] args) {
        // A null argument array becomes an empty one, so the factory loop binds nothing.
        Object[] bound = args == null ? new Object[0] : args;
        return database.rawQueryWithFactory(
                (SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery program) -> {
                    for (int i = 0; i < bound.length; i++) {
                        bindValue(program, i + 1, bound[i]);
                    }
                    return new SQLiteCursor(driver, editTable, program);
                },
                sql, null, null);
    }

    /**
     * As Room's framework database does, through execSQL: an ATTACH then stays on the one
     * connection the later statements use (the framework drops WAL's extra connections for it).
     */
    @Override
    public void execute(String sql, Object[] args) {
        connection.database.execSQL(sql, args == null ? new Object[0] : args);
    }

    /** Runs one statement without arguments, as the schema and pragma steps do. */
    public void execSql(String sql) {
        execute(sql, null);
    }

    /** Closing the wrapper closes the database underneath. */
    @Override
    public void close() throws java.io.IOException {
        connection.close();
    }

    @Override
    public String toString() {
        return connection.toString();
    }

    /**
     * Checks run in a fixed order. byte[] is bound as a blob. Double and Float are tested before
     * the general Number case, so 2.5 is bound as REAL 2.5 instead of being cut to 2 by longValue.
     * Other numbers become INTEGER, and true and false become 1 and 0. Anything else, such as a
     * Character or an enum, is bound as its toString() text.
     */
    static void bindValue(SQLiteProgram program, int index, Object value) {
        if (value == null) {
            program.bindNull(index);
        } else if (value instanceof byte[] bytes) {
            program.bindBlob(index, bytes);
        } else if (value instanceof Double || value instanceof Float) {
            program.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number number) {
            program.bindLong(index, number.longValue());
        } else if (value instanceof Boolean flag) {
            program.bindLong(index, flag ? 1L : 0L);
        } else {
            program.bindString(index, value.toString());
        }
    }

    /**
     * True for statements that give rows: queries, pragmas and EXPLAIN. Leading comments and
     * spaces are skipped.
     */
    static boolean returnsRows(String sql) {
        // Example: "  -- note\n select 1" is trimmed, the comment is skipped up to and including
        // the newline, and the head "SELECT 1" upper-cases to start with SELECT, so the result is
        // true. An unterminated comment returns false, and the statement is then run as a non-row
        // statement.
        String text = sql.trim();
        while (text.startsWith("--") || text.startsWith("/*")) {
            int end = text.startsWith("--") ? text.indexOf('\n') : text.indexOf("*/");
            if (end < 0) {
                return false;
            }
            text = text.substring(end + (text.startsWith("--") ? 1 : 2)).trim();
        }
        // Eight characters are enough for the longest keyword checked, EXPLAIN, which has seven.
        String head = text.length() > 8 ? text.substring(0, 8) : text;
        head = head.toUpperCase(Locale.US);
        return head.startsWith("SELECT") || head.startsWith("PRAGMA") || head.startsWith("WITH")
                || head.startsWith("EXPLAIN") || head.startsWith("VALUES");
    }

    /**
     * One prepared statement. Arguments are kept until release(), so a reset statement can run
     * again with the same bindings, as the generated insert adapters expect.
     */
    public static final class Statement implements SqlStatement {
        public final SQLiteDatabase database;
        public final String sql;
        public final boolean rows;
        /**
         * Index i holds parameter i + 1. Parameters that were never bound stay null and are bound
         * as NULL.
         */
        public final ArrayList<Object> arguments = new ArrayList<>();
        /**
         * Opened lazily on the first step or column request. It is reused until reset or release
         * closes it.
         */
        public Cursor cursor;
        public boolean executed;
        public boolean closed;

        public Statement(SQLiteDatabase database, String sql) {
            this.database = database;
            this.sql = sql;
            this.rows = returnsRows(sql);
        }

        private void checkOpen() {
            if (closed) {
                throw new IllegalStateException("statement is closed");
            }
        }

        private void bind(int index, Object value) {
            checkOpen();
            // Indexes below 1 are rejected. Larger indexes grow the list with nulls: binding index
            // 3 first gives [null, null, value].
            if (index < 1) {
                throw new IllegalArgumentException("Bind index " + index + " is out of range.");
            }
            while (arguments.size() < index) {
                arguments.add(null);
            }
            arguments.set(index - 1, value);
        }

        private Cursor row() {
            checkOpen();
            // Column getters work only after moveNext has placed the cursor on a row. Before the
            // first step, after the last row, or for a non-row statement, they throw.
            if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
                throw new IllegalStateException("no row");
            }
            return cursor;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            // release runs before the closed flag is set, so the cursor is closed and the
            // arguments are dropped. A second close returns at once.
            release();
            closed = true;
        }

        @Override
        public boolean isOpen() {
            return !closed;
        }

        @Override
        public void reset() {
            checkOpen();
            // Keeps the arguments but drops the cursor and the executed flag. The next moveNext
            // therefore re-runs the query, or re-executes the statement, with the same bindings.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            executed = false;
        }

        @Override
        public void release() {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            executed = false;
            // Unlike reset, release also forgets every binding.
            arguments.clear();
        }

        @Override
        public void bindLong(int index, long value) {
            bind(index, (Object) value);
        }

        /**
         * The value comes before the index in this signature, the reverse of the other bind
         * methods.
         */
        @Override
        public void bindDouble(double value, int index) {
            bind(index, value);
        }

        @Override
        public void bindString(int index, String value) {
            bind(index, (Object) value);
        }

        @Override
        public void bindBlob(int index, byte[] value) {
            bind(index, value);
        }

        @Override
        public void bindNull(int index) {
            bind(index, null);
        }

        @Override
        public boolean isNull(int index) {
            return row().isNull(index);
        }

        @Override
        public long getLong(int index) {
            return row().getLong(index);
        }

        @Override
        public double getDouble(int index) {
            return row().getDouble(index);
        }

        @Override
        public String getString(int index) {
            return row().getString(index);
        }

        @Override
        public byte[] getBlob(int index) {
            return row().getBlob(index);
        }

        @Override
        public int getColumnCount() {
            checkOpen();
            // A non-row statement reports zero columns without running. For a query, asking for
            // the column count runs the query with the bindings held at that moment.
            if (!rows) {
                return 0;
            }
            openCursor();
            return cursor.getColumnCount();
        }

        @Override
        public String getColumnName(int columnIndex) {
            checkOpen();
            openCursor();
            return cursor.getColumnName(columnIndex);
        }

        /**
         * The arguments are copied when the cursor opens. Bindings changed afterwards take effect
         * only after reset or release.
         */
        private void openCursor() {
            if (cursor == null) {
                Object[] args = arguments.toArray();
                cursor = query(database, sql, args);
            }
        }

        /**
         * A query moves to its next row; any other statement runs on its first step and then
         * reports no row.
         */
        @Override
        public boolean moveNext() {
            checkOpen();
            if (rows) {
                openCursor();
                return cursor.moveToNext();
            }
            // The executed flag runs a non-row statement once per reset. A fresh SQLiteStatement
            // is compiled for each run and closed in finally, even if execute throws.
            if (!executed) {
                executed = true;
                SQLiteStatement statement = database.compileStatement(sql);
                try {
                    for (int i = 0; i < arguments.size(); i++) {
                        bindValue(statement, i + 1, arguments.get(i));
                    }
                    statement.execute();
                } finally {
                    statement.close();
                }
            }
            // A non-row statement never yields a row, whether it ran on this step or had already
            // run.
            return false;
        }
    }
}
