package unnamed;

/**
 * A row of lotw_history_reviews: a QSO from the downloaded LoTW history that could not be merged
 * on its own and waits for the operator, keyed by station, account and the record's fingerprint,
 * with its ADIF, why it needs review and when it was recorded.
 */
public final class LotwHistoryReview {
    public final String stationCallsign;
    public final String accountFingerprint;
    public final String remoteFingerprint;
    public final String remoteAdif;
    public final String reason;
    public final long recordedAtMillis;

    public LotwHistoryReview(String stationCallsign, String accountFingerprint, String remoteFingerprint,
            String remoteAdif, String reason, long recordedAtMillis) {
        this.stationCallsign = stationCallsign;
        this.accountFingerprint = accountFingerprint;
        this.remoteFingerprint = remoteFingerprint;
        this.remoteAdif = remoteAdif;
        this.reason = reason;
        this.recordedAtMillis = recordedAtMillis;
    }
}
