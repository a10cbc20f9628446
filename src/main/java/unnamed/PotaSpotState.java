package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Saved state of the POTA auto-spotter for one activation (what was last spotted, a queued QRT)
 * and, while operating, the live arm/wait/post state that the spotter guards with this object's
 * monitor. publish() tells the registered listeners that the state changed.
 */
public final class PotaSpotState {
    public final String callsign;
    public final String programId;
    public final String parkReference;
    public final String sessionId;
    public final String stationCallsign;
    public final String operatorCallsign;
    public final boolean autoSpotEnabled;
    public final boolean spotOnAir;
    public final long lastSpotTime;
    public final String lastSpotReference;
    public final String lastSpotComment;
    public final String lastSignature;
    public final String qrtLogin;
    public final long qrtFrequencyHz;
    public final String qrtMode;

    public String reference = "";
    public boolean armed;
    public boolean waiting;
    public boolean posting;
    public boolean disabled;
    public boolean failed;
    public String error = "";
    public String statusText = "Off";
    public long lastPostMillis;
    public long retryAtMillis;
    public int revision;
    public PotaSpot lastSpot;
    public PotaSpot pendingQrt;

    private final List<Runnable> listeners = new ArrayList<>();

    public PotaSpotState(String callsign, String programId, String parkReference,
            boolean autoSpotEnabled, boolean spotOnAir, long lastSpotTime, String lastSignature,
            String qrtLogin, long qrtFrequencyHz, String qrtMode) {
        this.callsign = callsign == null ? "" : callsign;
        this.programId = programId == null ? "" : programId;
        this.parkReference = normalizeReference(parkReference);
        this.sessionId = this.callsign;
        this.stationCallsign = this.callsign;
        this.operatorCallsign = this.callsign;
        this.autoSpotEnabled = autoSpotEnabled;
        this.spotOnAir = spotOnAir;
        this.lastSpotTime = lastSpotTime;
        this.lastSignature = lastSignature == null ? "" : lastSignature;
        // The signature is "call|reference|comment|..."; its reference and comment are what was
        // last spotted.
        String[] fields = this.lastSignature.split("\\|", -1);
        this.lastSpotReference = fields.length > 1 ? normalizeReference(fields[1]) : "";
        this.lastSpotComment = fields.length > 2 ? fields[2].trim() : "";
        this.qrtLogin = qrtLogin == null ? "" : qrtLogin;
        this.qrtFrequencyHz = qrtFrequencyHz;
        this.qrtMode = qrtMode == null ? "" : qrtMode;
        this.reference = this.parkReference;
        this.armed = autoSpotEnabled;
    }

    /** Trimmed and upper-cased (US locale); null becomes "". */
    public static String normalizeReference(String reference) {
        return reference == null ? "" : reference.trim().toUpperCase(Locale.US);
    }

    /** A spot matches when it is for the reference this state is armed for. */
    public synchronized boolean matches(Object spot) {
        if (spot == null || reference.isEmpty()) {
            return false;
        }
        if (spot instanceof PotaSpot potaSpot) {
            return reference.equals(potaSpot.reference);
        }
        return reference.equals(normalizeReference(String.valueOf(spot)))
                || String.valueOf(spot).toUpperCase(Locale.US)
                        .matches("(?s).*" + Pattern.quote(reference) + "(?![A-Z0-9]).*");
    }

    public synchronized void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void publish() {
        List<Runnable> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Runnable listener : snapshot) {
            listener.run();
        }
    }
}
