/*
 * Defines four AP decoding modes, each carrying a display label that toString returns, so each
 * constant prints as its label.
 */
package unnamed;

public enum ApDecodeMode {
    OFF("Off \u2014 do not run AP decoding"),
    SHOW_ONLY("Show only (recommended)"),
    MANUAL_CONFIRM("Allow after confirmation"),
    AUTOMATIC("Use AP decodes automatically");

    public final String label;

    ApDecodeMode(String label) {
        this.label = label;
    }

    @Override
    public final String toString() {
        return label;
    }
}
