package app.belleto.app;

/**
 * Fixed output level for every outbound digital signal.
 */
final class TxAudioPolicy {

    /**
     * Both constants state full scale: 100 percent and 1.0.
     */
    static final int PEAK_PERCENT = 100;

    /** Fixed normalized digital-audio ceiling. */
    static final double TARGET_PEAK = 1.0;

    private TxAudioPolicy() {}
}
