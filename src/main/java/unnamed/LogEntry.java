package unnamed;

public final class LogEntry {
    public final String callsign;
    public final String comment;
    public final long endTime;
    public final int rank;
    public final int rowId;
    public final long startTime;
    /**
     * What a click on the entry's row hands the logbook's consumer (ActionClickListener6 kind 14);
     * null until the list that shows the entry sets it.
     */
    public Object payload;

    /**
     * A null callsign or comment becomes an empty string and others are trimmed, so neither field
     * is ever null.
     */
    public LogEntry(int rowId, int rank, long startTime, long endTime, String callsign, String comment) {
        this.rowId = rowId;
        this.rank = rank;
        this.startTime = startTime;
        this.endTime = endTime;
        this.callsign = callsign == null ? "" : callsign.trim();
        this.comment = comment != null ? comment.trim() : "";
    }
}
