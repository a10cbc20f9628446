/*
 * Wraps a SqlStatement and passes each call straight to it, except close and bindString. close
 * resets the wrapped statement and then releases it, so a caller holding only the wrapper gets
 * both steps from one call. bindString checks its value before forwarding, and every getter
 * returns whatever the delegate returns.
 */
package unnamed;

public final class DelegatingCursor implements SqlStatement {
   public final SqlStatement delegate;

   public DelegatingCursor(SqlStatement statement) {
      super();
      this.delegate = statement;
   }

    @Override
    public void close() {
    // close on the wrapper does not call close on the delegate; it runs reset and then release on
    // it.
    SqlStatement delegate = this.delegate;
       delegate.reset();
       delegate.release();
    }

    @Override
    public boolean isOpen() {
       return delegate.isOpen();
    }

    @Override
    public void reset() {
       delegate.reset();
    }

    @Override
    public void release() {
       delegate.release();
    }

    @Override
    public void bindLong(int index, long value) {
       delegate.bindLong(index, value);
    }

    @Override
    public void bindDouble(double value, int index) {
       // Unlike the other bind methods, this one takes the value before the index, and it keeps
       // that order when forwarding.
       delegate.bindDouble(value, index);
    }

    @Override
    public void bindString(int index, String value) {
       // value.getClass() throws NullPointerException for a null string before the delegate sees
       // it, so nulls must go through bindNull instead.
       value.getClass();
       delegate.bindString(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
       delegate.bindBlob(index, value);
    }

    @Override
    public void bindNull(int index) {
       delegate.bindNull(index);
    }

    @Override
    public boolean isNull(int index) {
       return delegate.isNull(index);
    }

    @Override
    public long getLong(int index) {
       return delegate.getLong(index);
    }

    @Override
    public double getDouble(int index) {
       return delegate.getDouble(index);
    }

    @Override
    public String getString(int index) {
       return delegate.getString(index);
    }

    @Override
    public byte[] getBlob(int index) {
       return delegate.getBlob(index);
    }

    @Override
    public int getColumnCount() {
       return delegate.getColumnCount();
    }

    @Override
    public String getColumnName(int columnIndex) {
       return delegate.getColumnName(columnIndex);
    }

    @Override
    public boolean moveNext() {
       return delegate.moveNext();
    }
}
