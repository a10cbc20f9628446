/*
 * Decides whether a QSO counts as activator or hunter. A source that is already known wins.
 * Otherwise a selected copy addressed to the operator's own callsign means they called us.
 */
package app.belleto.app;

/** Classifies the user-facing initiation type without inferring intent from stage. */
final class QsoInitiationPolicy {
    private QsoInitiationPolicy() { }

    static OperatingMode sourceMode(DecodedSpot selectedCopy, String operatorCallsign,
                                    OperatingMode activeSource) {
        if (activeSource != null) return activeSource;
        if (selectedCopy == null) return OperatingMode.HUNTER;
        String operator = DecodeVisibility.normalize(operatorCallsign);
        String addressed = DecodeVisibility.normalize(selectedCopy.addressedCallsign);
        // An empty operator callsign never matches, so a blank setting falls back to hunter.
        return !operator.isEmpty() && operator.equals(addressed)
                ? OperatingMode.ACTIVATOR : OperatingMode.HUNTER;
    }

    static String label(OperatingMode mode) {
        return mode == OperatingMode.ACTIVATOR ? "They called us" : "We called them";
    }
}
