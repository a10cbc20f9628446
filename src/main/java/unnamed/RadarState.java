package unnamed;

/** The NWS radar overlay as last loaded: whether it is on, and the frame shown out of the total. */
public final class RadarState {
    public final boolean enabled;
    public final int total;
    public final int current;

    public RadarState(boolean enabled, int total, int current) {
        this.enabled = enabled;
        this.total = total;
        this.current = current;
    }
}
