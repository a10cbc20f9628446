/*
 * Traffic filter choices, each with a fixed display label; a SnapshotSupplier carries one into its
 * FilterSpec.
 */
package unnamed;

public enum TrafficFilter {
    ALL("All"),
    CQS("CQ"),
    MY_TRAFFIC("My Traffic"),
    POTA_SOTA("POTA/SOTA"),
    POTA("POTA"),
    SOTA("SOTA"),
    CURRENT_QSO("Current QSO"),
    WATCHED("Watched"),
    RELEVANT_TRAFFIC("Relevant Traffic");

    public final String label;

    TrafficFilter(String label) { this.label = label; }
}
