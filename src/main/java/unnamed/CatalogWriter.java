/*
 * Declares bind operations by position for double, long, blob, string and null values, plus
 * clearing all bindings; it is Closeable, so callers close it when done.
 */
package unnamed;

import java.io.Closeable;

public interface CatalogWriter extends Closeable {
    public void bindDouble(double value, int i);

    public void bindNull(int i);

    public void bindLong(int i, long value);

    public void clearBindings();

    public void bindBlob(int i, byte[] value);

    public void bindString(int i, String value);
}
