/*
 * Enumerates message modes: NORMAL carries a fixed label and CQ template, and each other constant
 * copies its program, label and template from the activation-program lookup. parse maps text to a
 * constant, ignoring case and surrounding spaces, and falls back to NORMAL.
 */
package unnamed;

import java.util.Locale;

public enum MessageMode {
    NORMAL,
    POTA(ProgramId.POTA),
    SOTA(ProgramId.SOTA);

    public final String label;
    public final String template;
    public final ProgramId program;

    private MessageMode(ProgramId program) {
        ActivityMode activityMode = ActivationPrograms.require(program);
        this.program = activityMode.program;
        this.label = activityMode.label;
        this.template = activityMode.template;
    }

    private MessageMode() {
        this.program = null;
        this.label = "Normal";
        this.template = "CQ {CALL} {GRID}";
    }

    public static MessageMode parse(String value) {
        if (value == null) {
            return NORMAL;
        }
        try {
            // For example, " pota " becomes POTA; null or unknown text such as "FOO" gives NORMAL.
            return valueOf(value.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException ex) {
            return NORMAL;
        }
    }

    @Override
    public final String toString() {
        // toString returns the label, so anything displaying the enum shows its label.
        return label;
    }
}
