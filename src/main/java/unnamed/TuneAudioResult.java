package unnamed;

/**
 * What a tune carrier's audio session did: how many samples reached the transmit device, the
 * audio route it played on, and whether that route held to the end.
 */
public final class TuneAudioResult {
    public final int samples;
    public final String route;
    public final boolean routeKept;

    public TuneAudioResult(int samples, String route, boolean routeKept) {
        this.samples = samples;
        this.route = route == null ? "" : route;
        this.routeKept = routeKept;
    }
}
