/*
 * Maps each RadioModel to one of a small set of shared, fixed capability sets. Each set has flags
 * for transmit meters, receiver health and discoverable bands, plus an idle polling interval in
 * milliseconds.
 */
package app.belleto.app;

final class RadioCapabilities {
    /**
     * These constants are shared, so forModel returns the same instance for a model on every call.
     */
    private static final RadioCapabilities QMX =
            new RadioCapabilities(true, true, true, 5_000L);
    private static final RadioCapabilities QDX =
            new RadioCapabilities(false, false, false, 10_000L);
    private static final RadioCapabilities IC705 =
            new RadioCapabilities(true, false, false, 5_000L);
    private static final RadioCapabilities IC7300MK2 =
            new RadioCapabilities(true, false, false, 5_000L);
    private static final RadioCapabilities UNKNOWN =
            new RadioCapabilities(false, false, false, 10_000L);

    final boolean txMeters;
    final boolean receiverHealth;
    final boolean discoverableBands;
    final long idlePollMillis;

    RadioCapabilities(
            boolean txMeters,
            boolean receiverHealth,
            boolean discoverableBands,
            long idlePollMillis) {
        this.txMeters = txMeters;
        this.receiverHealth = receiverHealth;
        this.discoverableBands = discoverableBands;
        this.idlePollMillis = idlePollMillis;
    }

    static RadioCapabilities forModel(RadioModel model) {
        // A null model is treated as UNKNOWN, and the default branch also sends any unlisted model
        // to UNKNOWN.
        RadioModel value = model == null
                ? RadioModel.UNKNOWN
                : model;
        switch (value) {
            case QMX:
                return QMX;
            case QDX:
                return QDX;
            case IC705:
                return IC705;
            case IC7300MK2:
                return IC7300MK2;
            case UNKNOWN:
            default:
                return UNKNOWN;
        }
    }
}
