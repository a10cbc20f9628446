package unnamed;

/** One report line of a pending QSO: its text, what kind of line it is and when it was recorded. */
public final class Report {
    public final String text;
    public final ReportKind kind;
    public final long timestamp;

    public Report(String text, ReportKind kind, long timestamp) {
        this.text = text == null ? "" : text;
        this.kind = kind == null ? ReportKind.CONTEXT : kind;
        this.timestamp = timestamp;
    }
}
