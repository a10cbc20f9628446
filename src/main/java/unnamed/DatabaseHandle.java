package unnamed;

import android.database.Cursor;

/**
 * The writable database as the migrations and the restore work on it: queries with bound
 * arguments that give a Cursor, statements run with their arguments, and the prepared statements
 * of a Database.
 */
public interface DatabaseHandle extends Database {
    /** Runs the query (its sql and arguments) and returns the rows; the caller closes the cursor. */
    Cursor query(RuntimeServiceHub query);

    /** Runs one statement that returns no rows, binding args in order. */
    void execute(String sql, Object[] args);
}
