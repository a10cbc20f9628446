package unnamed;

/**
 * An activation reference as the spot, map and restore code hold it: the same checked reference as
 * ActivationReference, under the name those callers use.
 */
public final class ActivityEntry extends ActivationReference {
    public ActivityEntry(ProgramId program, String reference, String label, double latitude, double longitude,
            String gridSquare, ActivationStatus verification, String note, QsoOrigin source, int order) {
        super(program, reference, label, latitude, longitude, gridSquare, verification, note, source, order);
    }
}
