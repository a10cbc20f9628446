/*
 * Immutable labelled range. Negative offset and limit are clamped to zero, and both strings are
 * trimmed, with null becoming empty. For example, (-5, 10, " 40m ", null) yields 0, 10, "40m" and
 * "".
 */
package unnamed;

public final class RangeLabel {
    public final String description;
    public final String label;
    public final long limit;
    public final long offset;

    public RangeLabel(long j, long j2, String str, String str2) {
        this.offset = Math.max(0L, j);
        this.limit = Math.max(0L, j2);
        this.label = str == null ? "" : str.trim();
        this.description = str2 != null ? str2.trim() : "";
    }

    public static RangeLabel empty() {
        return new RangeLabel(0L, 0L, "", "");
    }
}
