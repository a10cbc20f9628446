package app.belleto.app;

/**
 * Evaluates TX-only AudioTrack creation. TX requires an explicitly selected
 * USB output.
 */
final class TxAudioSetupPolicy {

    private TxAudioSetupPolicy() {}

    /** Returns a human-readable reason, or empty when the route is acceptable. */
    static String problem(boolean initialized, boolean hasPreferredRoute,
                          boolean routeAccepted) {
        // Checks run in this order, so only the first problem is reported. An uninitialized track
        // hides a missing route.
        if (!initialized) {
            return "AudioTrack did not initialize.";
        }
        if (!hasPreferredRoute) {
            return "TX requires an explicitly selected USB audio output.";
        }
        if (!routeAccepted) {
            return "AudioTrack rejected the preferred USB output.";
        }
        return "";
    }
}
