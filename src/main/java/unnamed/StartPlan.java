package unnamed;

/**
 * What a deferred QSO start resolved to: its outcome kind, the station to call (null unless the
 * start goes ahead), and how the call was chosen.
 */
public final class StartPlan {
    public final int kind;
    public final CqMessage station;
    public final CallDirection origin;
    public final boolean interactive;
    public final SelectionSource source;

    public StartPlan(int kind, CqMessage station, CallDirection origin, boolean interactive, SelectionSource source) {
        this.kind = kind;
        this.station = station;
        this.origin = origin;
        this.interactive = interactive;
        this.source = source;
    }
}
