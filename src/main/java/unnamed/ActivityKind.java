package unnamed;

import java.util.Locale;

/**
 * What the log is being kept for: a normal session, a POTA or SOTA activation, or an activation
 * in another program.
 */
public enum ActivityKind {
    POTA("POTA", ActivationProgram.POTA),
    NORMAL("Normal", null),
    SOTA("SOTA", ActivationProgram.SOTA),
    ACTIVATION("Activation", null);

    public final String label;
    /** The program a POTA or SOTA activity belongs to; null for the others. */
    public final ActivationProgram program;

    ActivityKind(String label, ActivationProgram program) {
        this.label = label;
        this.program = program;
    }

    /**
     * A null, empty or unknown value reads as NORMAL. Case and surrounding spaces are ignored.
     */
    public static ActivityKind parse(String value) {
        if (value == null) return NORMAL;
        String key = value.trim().toUpperCase(Locale.US);
        for (ActivityKind kind : values()) {
            if (kind.name().equals(key)) return kind;
        }
        return NORMAL;
    }
}
