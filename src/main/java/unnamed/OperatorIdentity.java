package unnamed;

/**
 * Who is on the air and for which program: the activator's callsign and the reference being
 * activated. The empty identity has no program and blank texts.
 */
public final class OperatorIdentity {
    public final ProgramId program;
    public final String callsign;
    public final String reference;

    public OperatorIdentity(ProgramId program, String callsign, String reference) {
        this.program = program;
        this.callsign = callsign == null ? "" : callsign;
        this.reference = reference == null ? "" : reference;
    }

    public static OperatorIdentity empty() {
        return new OperatorIdentity(null, "", "");
    }

    /** False only for an identity with no program, no callsign and no reference. */
    public boolean isSet() {
        return program != null || !callsign.isEmpty() || !reference.isEmpty();
    }
}
