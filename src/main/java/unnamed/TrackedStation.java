package unnamed;

/**
 * One station heard in the decodes, as the station tracker keeps it: when it was first and last
 * heard, the SNR, mode, band and grid of its latest decode, whether it called us, its current
 * POTA and SOTA spots, and the QSO draft open with it. The tracker's lock guards every field.
 */
public final class TrackedStation {
    public final String callsign;
    public long firstHeard;
    public long lastHeard;
    public int heardCount;
    public double snr;
    public FtMode mode;
    public Band band;
    public String grid = "";
    public boolean callingMe;
    public PotaSpot potaSpot;
    public SotaSpot sotaSpot;
    private QsoDraft currentDraft;

    public TrackedStation(String callsign) {
        this.callsign = callsign == null ? "" : callsign;
        this.firstHeard = -1L;
        this.lastHeard = -1L;
    }

    /** Takes one decode of this station; a decode without a grid keeps the grid heard before. */
    public void heard(long time, double snr, FtMode mode, Band band, String grid) {
        if (firstHeard < 0L) {
            firstHeard = time;
        }
        lastHeard = Math.max(lastHeard, time);
        heardCount++;
        this.snr = snr;
        this.mode = mode;
        this.band = band;
        if (grid != null && !grid.trim().isEmpty()) {
            this.grid = grid.trim();
        }
    }

    /** The QSO in progress with this station, or null. */
    public QsoDraft draft() {
        return currentDraft;
    }

    public void setDraft(QsoDraft draft) {
        this.currentDraft = draft;
    }

    /** The POTA spot counts while it is younger than PotaSpot.LIFETIME_MS at time. */
    public boolean hasPotaSpot(long time) {
        PotaSpot spot = potaSpot;
        return spot != null && (spot.spottedAt <= 0L || time - spot.spottedAt <= PotaSpot.LIFETIME_MS);
    }

    public boolean hasSotaSpot(long time) {
        SotaSpot spot = sotaSpot;
        return spot != null && spot.isActive(time);
    }

    /** Activating a park: a live POTA spot names this station as the activator, not a spotter. */
    public boolean isPotaActivator(long time) {
        return hasPotaSpot(time) && Callsigns.same(callsign, potaSpot.activator);
    }

    public boolean isSotaActivator(long time) {
        return hasSotaSpot(time) && Callsigns.same(callsign, sotaSpot.activator);
    }
}
