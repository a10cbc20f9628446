package unnamed;

/**
 * An activation reference as the spot, map and restore code hold it: the same checked reference as
 * ActivationReference, under the name those callers use.
 */
public final class ActivityEntry extends ActivationReference {
    /** The catalogues' form (SpotSource): the grid square comes before the position, the label after it. */
    public ActivityEntry(ProgramId program, String reference, String gridSquare, double latitude, double longitude,
            String label, ActivationStatus verification, String note, QsoOrigin source, int order) {
        super(program, reference, label, latitude, longitude, gridSquare, verification, note, source, order);
    }

    /**
     * A reference rebuilt from a logged QSO when there is no activation index: like
     * ActivationReference.legacySession, it has no coordinates or grid and is unverified.
     */
    public static ActivityEntry of(int order, ProgramId program, String reference) {
        return new ActivityEntry(program, reference, "", Double.NaN, Double.NaN, "",
                ActivationStatus.UNVERIFIED, "legacy activity session", QsoOrigin.LEGACY_COMPATIBILITY, order);
    }
}
