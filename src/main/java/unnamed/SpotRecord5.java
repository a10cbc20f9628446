package unnamed;

public final class SpotRecord5 {
    public final long value;
    public final EntryKind kind;
    public final String text;

    public SpotRecord5(long value, EntryKind kind, String str) {
        this.value = value;
        // A null kind falls back to CONTEXT, so kind is never null.
        this.kind = kind == null ? EntryKind.CONTEXT : kind;
        this.text = QsoSession2.normalize(str);
    }
}
