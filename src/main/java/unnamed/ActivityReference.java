package unnamed;

/**
 * One program reference of a QSO or an activation. kind 1 is the operator's own reference, kind 2
 * the other station's; ordinal keeps the order the references were entered in.
 */
public final class ActivityReference {
    public final int kind;
    public final ProgramId program;
    /** The same program, under the name the database code reads it by. */
    public final ProgramId programId;
    public final String code;
    /** The same code, under the name the database code reads it by. */
    public final String reference;
    public final String name;
    public final String location;
    /** The same location, under the name the logbook code reads it by. */
    public final String locator;
    public final int ordinal;
    /** The same ordinal, under the name the logbook code reads it by. */
    public final int order;

    public ActivityReference(int kind, ProgramId program, String code, String name, String location, int ordinal) {
        this.kind = kind;
        this.program = program;
        this.programId = program;
        this.code = code == null ? "" : code;
        this.reference = this.code;
        this.name = name == null ? "" : name;
        this.location = location == null ? "" : location;
        this.locator = this.location;
        this.ordinal = ordinal;
        this.order = ordinal;
    }

    /**
     * The operator's own reference, as read back from the activation tables: an activation's
     * reference, the form its readers take (no place, unverified).
     */
    public static ActivationReference of(int ordinal, ProgramId program, String reference) {
        return ActivationReference.legacySession(ordinal, program, reference);
    }

    @Override
    public String toString() {
        return (program == null ? "" : program.id + " ") + code;
    }
}
