package unnamed;

/**
 * A stored report line of a pending QSO, as the repository reads it back: the QSO's row id, the
 * kind's name (see ReportKind), the text and when it was recorded.
 */
public final class ReportRow {
    public final String qsoId;
    public final String kind;
    public final String text;
    public final long timestamp;

    public ReportRow(String qsoId, String kind, String text, long timestamp) {
        this.qsoId = qsoId == null ? "" : qsoId;
        this.kind = kind == null ? "" : kind;
        this.text = text == null ? "" : text;
        this.timestamp = timestamp;
    }
}
