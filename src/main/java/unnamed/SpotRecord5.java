package unnamed;

public final class SpotRecord5 {
    public final long value;
    public final LogChannel kind;
    public final String text;
    // The session report's names: when the entry was made and the channel it came from.
    public final long timestamp;
    public final LogChannel source;

    public SpotRecord5(long value, LogChannel kind, String str) {
        this.value = value;
        // A null kind falls back to CONTEXT, so kind is never null.
        this.kind = kind == null ? LogChannel.CONTEXT : kind;
        this.text = QsoSession2.normalize(str);
        this.timestamp = this.value;
        this.source = this.kind;
    }
}
