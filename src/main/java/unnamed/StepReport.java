package unnamed;

/**
 * The last signal report heard in a step of a QSO exchange, with the time it was heard.
 */
public final class StepReport {
    public final String report;
    public final long heardAt;

    public StepReport(String report, long heardAt) {
        this.report = report == null ? "" : report;
        this.heardAt = heardAt;
    }
}
