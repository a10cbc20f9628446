package unnamed;

/**
 * The station side of a saved manual-QSO form: the activation it belongs to, the station's
 * callsign and grid, the activity reference picked for it, a note, and when the form was opened.
 * The fields are kept as saved, so a restore can tell what each one held.
 */
public final class StationContext {
    public final Object activation;
    public final Object call;
    public final Object grid;
    public final Object reference;
    public final String note;
    public final long openedAt;

    public StationContext(Object activation, Object call, Object grid, Object reference, String note, long openedAt) {
        this.activation = activation;
        this.call = call;
        this.grid = grid;
        this.reference = reference;
        this.note = note;
        this.openedAt = openedAt;
    }
}
