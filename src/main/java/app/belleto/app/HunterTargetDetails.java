/*
 * Immutable value holding a callsign, POTA and SOTA summary texts with their spot times, and a
 * queue-control status, with null strings stored as empty.
 */
package app.belleto.app;

/**
 * Read-only summary of a hunter target's POTA/SOTA activity and queue
 * control status.
 */
final class HunterTargetDetails {
    final String callsign;
    final String potaSummary;
    final long potaSpotMillis;
    final String sotaSummary;
    final long sotaSpotMillis;
    final String controlStatus;

    HunterTargetDetails(String callsign, String potaSummary,
            long potaSpotMillis, String sotaSummary,
            long sotaSpotMillis, String controlStatus) {
        this.callsign = callsign == null ? "" : callsign;
        this.potaSummary = potaSummary == null ? "" : potaSummary;
        this.potaSpotMillis = potaSpotMillis;
        this.sotaSummary = sotaSummary == null ? "" : sotaSummary;
        this.sotaSpotMillis = sotaSpotMillis;
        this.controlStatus =
                controlStatus == null ? "" : controlStatus;
    }

    /**
     * Spot times are not consulted; a non-empty summary for either program counts as activity.
     */
    boolean hasActivity() {
        return !potaSummary.isEmpty() || !sotaSummary.isEmpty();
    }
}
