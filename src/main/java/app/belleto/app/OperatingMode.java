/*
 * Two operating modes with display labels, and a mapping from stored text to a mode that falls
 * back to HUNTER.
 */
package app.belleto.app;

enum OperatingMode {
    HUNTER("Hunter"), ACTIVATOR("Activator");

    final String label;

    OperatingMode(String label) {
        this.label = label;
    }

    /**
     * "CQ" maps to ACTIVATOR and "RX" or "QSO" to HUNTER; other text must match an enum name
     * exactly, and anything else, null included, gives HUNTER.
     */
    static OperatingMode fromStored(String value) {
        if ("CQ".equals(value)) return ACTIVATOR;
        if ("RX".equals(value) || "QSO".equals(value)) return HUNTER;
        try {
            return OperatingMode.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return HUNTER;
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
