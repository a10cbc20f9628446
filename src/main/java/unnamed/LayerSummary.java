package unnamed;

/**
 * What the logbook map shows for one area of a layer (a DXCC entity, a state, a park): its QSO
 * count, band/mode stats and summary text.
 */
public final class LayerSummary {
    public final String key;
    public final int qsoCount;
    public final String stats;
    public final String summary;

    public LayerSummary(String key, int qsoCount, String stats, String summary) {
        this.key = key;
        this.qsoCount = qsoCount;
        this.stats = stats == null ? "" : stats;
        this.summary = summary == null ? "" : summary;
    }
}
