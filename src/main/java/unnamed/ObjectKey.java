/*
 * Composite key of a serial and an FtMode reference. Equality compares the reference by identity
 * and the serial by value, and the hash combines the reference's hash, 0 when null, with the
 * serial's hash.
 */
package unnamed;

public final class ObjectKey {
    public final FtMode reference;
    public final long serial;

    public ObjectKey(long serial, FtMode reference) {
        this.reference = reference;
        this.serial = serial;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ObjectKey)) {
            return false;
        }
        ObjectKey that = (ObjectKey) o;
        return this.reference == that.reference && this.serial == that.serial;
    }

    @Override
    public int hashCode() {
        int result = this.reference != null ? this.reference.hashCode() : 0;
        result = 31 * result + Long.hashCode(this.serial);
        return result;
    }
}
