package unnamed;

/**
 * The award programs a workflow can belong to, each tied to its normalized program id.
 */
public enum AwardProgram {
    POTA(ProgramId.POTA),
    SOTA(ProgramId.SOTA),
    WWFF(ProgramId.WWFF),
    WWBOTA(ProgramId.WWBOTA),
    CANPARKS(ProgramId.CANPARKS);

    public final ProgramId id;

    AwardProgram(ProgramId id) {
        this.id = id;
    }

    /** The program for an id, or null when the id names none of these programs. */
    public static AwardProgram of(ProgramId id) {
        for (AwardProgram program : values()) {
            if (program.id.equals(id)) {
                return program;
            }
        }
        return null;
    }
}
