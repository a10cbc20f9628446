package unnamed;

/**
 * What a constraint controller reports for its work: MET, or not met with the stop reason the
 * work gets when it is stopped for it.
 */
public final class ConstraintState {
    public static final ConstraintState MET = new ConstraintState(true, 0);

    public final boolean met;
    public final int reason;

    /** Not met, for the given stop reason. */
    public ConstraintState(int reason) {
        this(false, reason);
    }

    private ConstraintState(boolean met, int reason) {
        this.met = met;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return met ? "ConstraintsMet" : "ConstraintsNotMet(" + reason + ")";
    }
}
