package unnamed;

/**
 * One step of a QSO exchange (a message sent or expected): its id, its state, the last report
 * heard in it, and when it last saw activity.
 */
public final class QsoStep {
    public final String id;
    public StepState state;
    public StepReport report;
    public long lastActivity;

    public QsoStep(String id, StepState state, long startedAt) {
        this.id = id == null ? "" : id;
        this.state = state;
        this.lastActivity = startedAt;
    }
}
