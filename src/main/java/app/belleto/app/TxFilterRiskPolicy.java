package app.belleto.app;

/**
 * Pure policy for edge-frequency failures where the radio accepts RF
 * key-down but produces no output power.
 */
final class TxFilterRiskPolicy {
    /** Recommended audio frequency range. */
    static final int RECOMMENDED_MIN_HZ = 400;
    static final int RECOMMENDED_MAX_HZ = 2700;
    /** Frequencies at or beyond these edges risk filter rejection. */
    static final int EDGE_RISK_MIN_HZ = 300;
    static final int EDGE_RISK_MAX_HZ = 2800;

    private TxFilterRiskPolicy() {}

    /**
     * True only for IC7300MK2 with a reason starting "No RF output", the prefix of the monitor's
     * qualification-timeout reason. Both edges are inclusive: 300 Hz and 2800 Hz qualify, 301 to
     * 2799 Hz do not.
     */
    static boolean likelyFilterRejection(
            String watchdogReason, RadioModel radioModel, int audioFrequencyHz) {
        return watchdogReason != null
                && watchdogReason.startsWith("No RF output")
                && radioModel == RadioModel.IC7300MK2
                && (audioFrequencyHz <= EDGE_RISK_MIN_HZ
                || audioFrequencyHz >= EDGE_RISK_MAX_HZ);
    }
}
