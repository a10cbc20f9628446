package unnamed;

/**
 * The heading of the status panel's QSO section: the call being worked, the QSO state, how many
 * of its messages were decoded and where it stands in the caller and CQ queues.
 */
public final class QsoHeader {
    public final String call;
    public final QsoState state;
    public final int heardCount;
    public final String placement;

    public QsoHeader(String call, QsoState state, int heardCount, String placement) {
        this.call = call == null ? "" : call;
        this.state = state;
        this.heardCount = heardCount;
        this.placement = placement == null ? "" : placement;
    }

    /**
     * Reads the session first and the queue after it, the order QueueSnapshot takes the two locks
     * in. Without a target call the header has no count and no placement.
     */
    public static QsoHeader from(QsoQueueManager stations, QsoSession session) {
        String call = session.targetCall();
        QsoState state = session.state();
        if (call == null || call.trim().isEmpty()) {
            return new QsoHeader("", state, 0, "");
        }
        return new QsoHeader(call, state, stations.historyCount(call),
                stations.explainPlacement(stations.effectiveNow(), call));
    }

    /** "No QSO" without a call, else the call and the state, e.g. "K1ABC · REPORT". */
    public String title() {
        return call.isEmpty() ? "No QSO" : call + " \u00b7 " + state;
    }
}
