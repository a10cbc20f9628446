/*
 * Lists the AP decoding choices with their display labels; toString returns the label, and
 * fromStored parses a stored constant name.
 */
package app.belleto.app;

/** User-selected authority for AP-assisted MFSK decoding. */
enum ApDecodePolicy {
    OFF("Off — do not run AP decoding"),
    SHOW_ONLY("Show only (recommended)"),
    MANUAL_CONFIRM("Allow after confirmation"),
    AUTOMATIC("Use automatically");

    final String label;

    ApDecodePolicy(String label) {
        this.label = label;
    }

    /**
     * Lookup is by constant name, not label; a null or unknown name falls back to SHOW_ONLY.
     */
    static ApDecodePolicy fromStored(String value) {
        try {
            return value != null ? valueOf(value) : SHOW_ONLY;
        } catch (IllegalArgumentException invalid) {
            return SHOW_ONLY;
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
