package unnamed;

import java.util.Locale;
import java.util.Map;

/**
 * A QSO from the downloaded ClubLog history that could not be merged on its own and waits for the
 * operator: the station, the record's fingerprint, the account it came from, its ADIF and why it
 * needs review.
 */
public final class ClublogHistoryReview {
    /** The fields that identify a QSO; the same ones readback matching compares. */
    public static final String[] IDENTITY_FIELDS = {"CALL", "QSO_DATE", "TIME_ON", "BAND", "MODE"};

    public final String stationCallsign;
    public final String remoteFingerprint;
    public final String accountFingerprint;
    public final String remoteAdif;
    public final String reason;
    public final long recordedAtMillis;
    /** The line shown in the review list. */
    public final String text;

    public ClublogHistoryReview(String stationCallsign, String remoteFingerprint, String accountFingerprint,
            String remoteAdif, String reason, long recordedAtMillis) {
        this.stationCallsign = stationCallsign;
        this.remoteFingerprint = remoteFingerprint;
        this.accountFingerprint = accountFingerprint;
        this.remoteAdif = remoteAdif;
        this.reason = reason;
        this.recordedAtMillis = recordedAtMillis;
        this.text = reason;
    }

    /** Fingerprint of a downloaded record from its identifying fields, case and spacing ignored. */
    public static String reviewKey(Map fields) {
        StringBuilder identity = new StringBuilder();
        for (String name : IDENTITY_FIELDS) {
            Object value = fields.get(name);
            identity.append(value == null ? "" : value.toString().trim().toUpperCase(Locale.US)).append('\n');
        }
        return ClublogHistoryProgress.hashKey(identity.toString());
    }
}
