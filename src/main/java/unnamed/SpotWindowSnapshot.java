package unnamed;

/**
 * What SpotTracker.snapshot reports for one received window: the id its record was stored
 * under, the distance metrics over the kept records, the decode decision and contact record
 * built from the deduplicated window, and that window.
 */
public final class SpotWindowSnapshot {
    public final String id;
    public final SignalStats metrics;
    public final DecodeDecision decision;
    public final QsoRecord record;
    public final SpotWindow window;

    public SpotWindowSnapshot(String id, SignalStats metrics, DecodeDecision decision, QsoRecord record, SpotWindow window) {
        this.id = id;
        this.metrics = metrics;
        this.decision = decision;
        this.record = record;
        this.window = window;
    }
}
