/*
 * Adapts an SQLiteProgram to CatalogWriter by passing each bind, clear and close call through to
 * the statement. bindDouble takes the value before the index, so its arguments are swapped when
 * passed on.
 */
package unnamed;

import android.database.sqlite.SQLiteProgram;

public class SqliteStatementBinder implements CatalogWriter {
    public final SQLiteProgram statement;

    public SqliteStatementBinder(SQLiteProgram statement) {
        this.statement = statement;
    }

    @Override
    public final void bindDouble(double value, int index) {
        statement.bindDouble(index, value);
    }

    @Override
    public final void close() {
        statement.close();
    }

    @Override
    public final void bindNull(int index) {
        statement.bindNull(index);
    }

    @Override
    public final void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    @Override
    public final void clearBindings() {
        statement.clearBindings();
    }

    @Override
    public final void bindBlob(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    @Override
    public final void bindString(int index, String value) {
        // A null value throws NullPointerException here, before it reaches the statement.
        value.getClass();
        statement.bindString(index, value);
    }
}
