/*
 * Builds a status string for a callsign by joining badges with " · ". describeStatus takes the
 * spot summary and classification from the QsoQueueManager for the configured mode, band and
 * nowMillis. It then adds badges for the active QSO and for the age of the last local decode.
 * findParkType is a separate static helper that returns the first known park-type phrase found in
 * free text.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Locale;

/** Builds the status badges shown for a callsign. */
public final class QsoStatusFormatter {

    /**
     * Ten minutes, that is 600000 ms.
     */
    static final long FRESH_SPOT_MILLIS = 10L * 60_000L;

    public final QsoQueueManager store;
    public final String activeCall;
    public final Band band;
    public final FtMode mode;
    public final ReceiveWindowHistory spotCache;
    public final PotaCatalogStore clock;
    public final CatalogStateHolder settings;
    public final MeasurementSystem frequencies;
    public final long nowMillis;

    static {
        // Runs once when the class loads, and its return value is not kept.
        MeasurementSystem.detectDefault();
    }

    public QsoStatusFormatter(QsoQueueManager store, String activeCall, Band band, FtMode mode,
            ReceiveWindowHistory spotCache, PotaCatalogStore clock,
            CatalogStateHolder settings, MeasurementSystem frequencies, long nowMillis) {
        this.store = store;
        this.activeCall = activeCall == null ? "" : activeCall;
        this.band = band;
        this.mode = mode;
        this.spotCache = spotCache;
        this.clock = clock;
        this.settings = settings;
        this.frequencies = frequencies;
        this.nowMillis = nowMillis;
    }

    public static String findParkType(String info) {
        // A null input becomes "" and returns "". Markers are tried in array order, so "lakeside
        // state park trail" returns "state park", not "trail".
        var text = info == null ? "" : info.toLowerCase(Locale.US);
        for (var marker : new String[] {
                "national park", "state park", "provincial park", "historic site", "wildlife refuge",
                "nature reserve", "recreation area", "national forest", "trail"}) {
            if (text.contains(marker)) return marker;
        }
        return "";
    }

    public final String describeStatus(String call) {
        var badges = new ArrayList<String>();
        var status = store == null ? null : store.getSpotSummary(mode, band, call);
        int cqScore = store == null ? 0 : store.classifyCall(nowMillis, call);
        // Exactly one of score label, worked, or "Needed" comes first, and a nonzero score takes
        // precedence. A null store always yields "Needed". flagC carries a logged QSO on this band/mode.
        if (cqScore != 0) {
            badges.add(CodeUtils.callsignStatusLabel(cqScore));
        } else if (status != null && status.flagC) {
            badges.add("Worked on this band/mode");
        } else {
            badges.add("Needed");
        }
        if (BelletoUtils.callsignsMatch(call, activeCall)) badges.add("Active QSO");
        if (status != null && status.lastHeard > 0L) {
            // Negative ages are clamped to 0. For example, 150000 ms gives "Local decode 2m ago"
            // because of integer division, and since that is within 600000 it also adds "Spot +
            // local decode".
            long ageMillis = Math.max(0L, nowMillis - status.lastHeard);
            badges.add("Local decode " + ageMillis / 60_000L + "m ago");
            if (ageMillis <= FRESH_SPOT_MILLIS) badges.add("Spot + local decode");
        }
        // For example, a needed callsign that matches activeCall gives "Needed · Active QSO".
        return String.join(" · ", badges);
    }
}
