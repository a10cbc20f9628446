package unnamed;

/**
 * One change to project onto the manual QSO form: its kind, where it came from, which form field
 * it concerns, the new text, and the saved record it refers to (null for a plain text change).
 */
public final class ProjectionEvent {
    public final int kind;
    public final ProjectionSource source;
    public final int field;
    public final String value;
    public final QsoRecord record;

    public ProjectionEvent(int kind, ProjectionSource source, int field, String value, QsoRecord record) {
        this.kind = kind;
        this.source = source;
        this.field = field;
        this.value = value == null ? "" : value;
        this.record = record;
    }
}
