/*
 * Base for SQL statements that hold their connection, SQL text and a closed flag; reset and close
 * here only verify that the flag is unset.
 */
package unnamed;

public abstract class StatementBase implements SqlStatement {

    public boolean closed;
    public final Connection2 connection;
    public final String sql;

    public StatementBase(Connection2 connection, String sql) {
        this.connection = connection;
        this.sql = sql;
    }

    @Override
    public void reset() {
        this.checkOpen();
    }

    @Override
    public void close() {
        this.checkOpen();
    }

    public final void checkOpen() {
        if (this.closed) {
            Clock.fail(21, "statement is closed");
            // throw null raises NullPointerException if Clock.fail returns.
            throw null;
        }
    }
}
