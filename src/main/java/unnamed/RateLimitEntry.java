/*
 * Value class for a rate-limit entry: a source kind, a key, a count against a limit, and an active
 * flag. equals, hashCode and toString cover all five fields.
 */
package unnamed;

public final class RateLimitEntry extends RadioUtil {
    public final SpaceWeatherKind source;
    public final String key;
    public final int count;
    public final int limit;
    public final boolean active;

    public RateLimitEntry(final SpaceWeatherKind source, final String key, final int count, final int limit, final boolean active) {
        this.source = source;
        this.key = key;
        this.count = count;
        this.limit = limit;
        this.active = active;
    }

    @Override
    public final boolean equals(final Object o) {
        boolean b = false;
        // source and key are dereferenced in equals and hashCode, so both must be non-null for
        // these methods to work. count and limit are compared exactly.
        if ((o instanceof RateLimitEntry) && this.active == ((RateLimitEntry)o).active && this.count == ((RateLimitEntry)o).count && this.limit == ((RateLimitEntry)o).limit && this.source.equals(((RateLimitEntry)o).source) && this.key.equals(((RateLimitEntry)o).key)) {
            b = true;
        }
        return b;
    }

    @Override
    public final int hashCode() {
        // The hash starts from active and then folds in count, limit, source and key, multiplying
        // by 31 between each step. These are the same fields that equals checks.
        final int flags = ((Boolean.hashCode(this.active) * 31 + this.count) * 31 + this.limit) * 31;
        final int withSource = (this.source.hashCode() + flags) * 31;
        return this.key.hashCode() + withSource;
    }

    @Override
    public final String toString() {
        // toString prints the fields under the letters a to e in constructor order, for example
        // RateLimitEntry[a=..., b=..., c=3, d=5, e=true].
        final Object[] o = { this.source, this.key, this.count, this.limit, this.active };
        final String[] split2;
        if ("a;b;c;d;e".length() == 0) {
            split2 = new String[0];
        }
        else {
            split2 = "a;b;c;d;e".split(";");
        }
        final StringBuilder sb = new StringBuilder(RateLimitEntry.class.getSimpleName());
        sb.append("[");
        for (int i = 0; i < split2.length; ++i) {
            sb.append(split2[i]);
            sb.append("=");
            sb.append(o[i]);
            if (i != split2.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
