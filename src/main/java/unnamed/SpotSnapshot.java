package unnamed;

/**
 * The POTA auto-spotter's state at one moment, taken under its lock: the session's callsign,
 * whether auto-spotting is on and the station has been on air, whether a post is running, the
 * last successful post and its signature, the status line and a QRT still to be sent. These are
 * the values a later session is started from.
 */
public final class SpotSnapshot {
    public final String sessionId;
    public final boolean autoSpotEnabled;
    public final boolean spotOnAir;
    public final boolean postInFlight;
    public final long lastSuccessMs;
    public final String lastSignature;
    public final String statusText;
    public final PotaSpot pendingQrt;

    public SpotSnapshot(String sessionId, boolean autoSpotEnabled, boolean spotOnAir, boolean postInFlight,
            long lastSuccessMs, String lastSignature, String statusText, PotaSpot pendingQrt) {
        this.sessionId = sessionId;
        this.autoSpotEnabled = autoSpotEnabled;
        this.spotOnAir = spotOnAir;
        this.postInFlight = postInFlight;
        this.lastSuccessMs = lastSuccessMs;
        this.lastSignature = lastSignature;
        this.statusText = statusText;
        this.pendingQrt = pendingQrt;
    }
}
