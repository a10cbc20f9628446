/*
 * Immutable summary of a count, a limit, a start and end time and two strings.
 */
package unnamed;

public final class RecordSummary {
    public final int count;
    public final int limit;
    public final long startTime;
    public final long endTime;
    public final String label;
    public final String detail;

    public RecordSummary(int n, int limit, long startTime, long endTime,
                         String label, String detail) {
        this.count = n;
        this.limit = limit;
        this.startTime = startTime;
        this.endTime = endTime;
        // Null strings are stored as empty, so readers of label and detail need no null checks.
        this.label = label != null ? label : "";
        this.detail = detail != null ? detail : "";
    }
}
