package unnamed;

/** What the logbook map shows for one grid square: its QSO count, band/mode stats and summary. */
public final class GridSummary {
    public final String grid;
    public final int qsoCount;
    public final String stats;
    public final String summary;

    public GridSummary(String grid, int qsoCount, String stats, String summary) {
        this.grid = grid;
        this.qsoCount = qsoCount;
        this.stats = stats == null ? "" : stats;
        this.summary = summary == null ? "" : summary;
    }
}
