package unnamed;

/**
 * One program reference as stored with a logged QSO: kind 1 is the operator's own reference,
 * kind 2 the other station's; order keeps the order they were entered in, counted across
 * programs on each side.
 */
public final class LoggedReference {
    public final int kind;
    public final ActivationProgram program;
    public final String code;
    public final String name;
    public final String locator;
    public final int order;

    public LoggedReference(int kind, ActivationProgram program, String code, String name, String locator, int order) {
        this.kind = kind;
        this.program = program;
        this.code = code == null ? "" : code;
        this.name = name == null ? "" : name;
        this.locator = locator == null ? "" : locator;
        this.order = order;
    }

    /**
     * The split-field program of an award program id: POTA and SOTA have their own ADIF fields;
     * every other program (and no program) gives null, so its references join no such field.
     */
    public static ActivationProgram programOf(ProgramId programId) {
        if (programId == null) {
            return null;
        }
        for (ActivationProgram program : ActivationProgram.values()) {
            if (program.code.equals(programId.id)) {
                return program;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return (program == null ? "" : program.code + " ") + code;
    }
}
