/*
 * Immutable pair of two strings with value equality and a readable toString.
 */
package unnamed;

public final class StringPair extends RadioUtil {


    public StringPair(String cacheRepository, String second) {
        this.first = cacheRepository;
        this.second = second;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (!(obj instanceof StringPair)) {
            return false;
        }
        StringPair other = (StringPair) obj;
        // Both parts must be non-null, because equals and hashCode call methods on them directly
        // and throw on null.
        return this.first.equals(other.first) && this.second.equals(other.second);
    }

    @Override
    public final int hashCode() {
        // Combines the two hashes in the same order equals compares them, so equal pairs hash
        // alike.
        int result = this.first.hashCode();
        result = result * 31 + this.second.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        String name = StringPair.class.getSimpleName();
        Object[] values = {this.first, this.second};
        // Keys a and b label first and second, for example StringPair[a=x, b=y].
        String[] split = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
        StringBuilder sb = new StringBuilder(name);
        sb.append("[");
        for (int i = 0; i < split.length; i++) {
            sb.append(split[i]);
            sb.append("=");
            sb.append(values[i]);
            if (i != split.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }


    public final String first;

    public final String second;
}
