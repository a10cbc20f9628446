package unnamed;

/**
 * A status line of the operating card: its title, the detail under it, and what kind of issue it
 * reports.
 */
public final class StatusLine {
    public final String title;
    public final String detail;
    public final IssueKind kind;

    public StatusLine(String title, String detail, IssueKind kind) {
        this.title = title;
        this.detail = detail;
        this.kind = kind;
    }
}
