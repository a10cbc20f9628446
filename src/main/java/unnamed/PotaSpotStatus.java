package unnamed;

/**
 * What the automatic POTA spot row shows: the status line, whether spotting is switched on, and
 * whether a spot can go out now (on air, nothing waiting to be retried or QRT pending).
 */
public final class PotaSpotStatus {
    public final String statusText;
    public final boolean autoSpotEnabled;
    public final boolean ready;

    public PotaSpotStatus(String statusText, boolean autoSpotEnabled, boolean ready) {
        this.statusText = statusText == null ? "" : statusText;
        this.autoSpotEnabled = autoSpotEnabled;
        this.ready = ready;
    }
}
