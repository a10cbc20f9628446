package unnamed;

import java.util.Locale;

/**
 * A row of lotw_history_progress: how far back a LoTW history import for a station has got, as
 * the ISO date (yyyy-MM-dd) the next range ends on, valid only for the account it was counted for.
 */
public final class LotwHistoryProgress {
    public final String stationCallsign;
    public final String accountFingerprint;
    public final String nextDate;

    public LotwHistoryProgress(String stationCallsign, String accountFingerprint, String nextDate) {
        this.stationCallsign = stationCallsign;
        this.accountFingerprint = accountFingerprint;
        this.nextDate = nextDate;
    }

    /**
     * The account fingerprint for a web login and the station it reports on: a hash, so the
     * login is never stored as such. Case and surrounding spaces of either do not change it.
     */
    public static String keyFor(String username, String callsign) {
        String user = username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
        String call = callsign == null ? "" : callsign.trim().toUpperCase(Locale.ROOT);
        return ClublogHistoryProgress.hashKey("lotw\n" + user + "\n" + call);
    }
}
