package unnamed;

/**
 * A prepared statement with its result rows: bind parameters (1-based), step through the rows and
 * read columns (0-based). The short and alternate names are the same operations under the names
 * that the generated DAO code calls them by.
 */
public interface SqlStatement extends AutoCloseable {

    @Override
    void close();

    boolean isOpen();

    void reset();

    void release();

    void bindLong(int index, long value);

    void bindDouble(double value, int index);

    void bindString(int index, String value);

    void bindBlob(int index, byte[] value);

    void bindNull(int index);

    boolean isNull(int index);

    long getLong(int index);

    double getDouble(int index);

    String getString(int index);

    byte[] getBlob(int index);

    int getColumnCount();

    String getColumnName(int columnIndex);

    /** Advances to the next row; false once there is none (or, for a write, once it has run). */
    boolean moveNext();

    default boolean step() {
        return moveNext();
    }

    default boolean moveToNext() {
        return moveNext();
    }

    default boolean next() {
        return moveNext();
    }

    default boolean C() {
        return moveNext();
    }

    /** Runs a statement that returns no rows. */
    default void execute() {
        moveNext();
    }

    /** Runs a write; true while the statement still had a row to give, as step() reports. */
    default boolean executeUpdate() {
        return moveNext();
    }

    default String getText(int index) {
        return getString(index);
    }

    default String j(int index) {
        return getString(index);
    }

    default void bindText(int index, String value) {
        bindString(index, value);
    }

    default void y(int index, String value) {
        bindString(index, value);
    }

    default void bind(int index, String value) {
        bindString(index, value);
    }

    default void bind(int index, long value) {
        bindLong(index, value);
    }

    default void bindInt(int index, int value) {
        bindLong(index, value);
    }

    default void e(int index, long value) {
        bindLong(index, value);
    }

    default void d(int index) {
        bindNull(index);
    }
}
