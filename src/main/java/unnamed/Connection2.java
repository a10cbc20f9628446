package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.io.IOException;

/** An open framework SQLite database behind the support interface the tree's Room copy uses. */
public final class Connection2 implements Closeable {
    /** SQLiteDatabase.getThreadSession, found once by reflection; null where the platform lacks it. */
    public static final SynchronizedLazy sessionMethod = new SynchronizedLazy(new ReflectiveSupplier(1));

    public final SQLiteDatabase database;

    public Connection2(SQLiteDatabase database) {
        this.database = database;
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public Cursor query(String sql) {
        return database.rawQuery(sql, null);
    }

    @Override
    public void close() throws IOException {
        database.close();
    }

    @Override
    public String toString() {
        return String.valueOf(database.getPath());
    }
}
