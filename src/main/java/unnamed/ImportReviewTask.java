package unnamed;

/**
 * Keeps one downloaded ClubLog record for review (ClubLogUploader.reviewImported, run on the
 * database thread). The review row is keyed by the station and the record's fingerprint, so a
 * record reviewed again replaces its earlier row. The reason shown in the review list is the
 * group the record was sorted into, followed by the local session it touched, if any.
 */
public final class ImportReviewTask implements Runnable {
    public final ClubLogUploader uploader;
    public final ExchangeBuilder importRequest;
    public final String qsoKey;
    public final String adif;
    public final String source;
    public final long updatedAtMs;
    public final String localSession;
    public final int offset;

    public ImportReviewTask(ClubLogUploader uploader, ExchangeBuilder importRequest, String qsoKey, String adif,
            String source, long updatedAtMs, String localSession, int offset) {
        this.uploader = uploader;
        this.importRequest = importRequest;
        this.qsoKey = qsoKey;
        this.adif = adif;
        this.source = source;
        this.updatedAtMs = updatedAtMs;
        this.localSession = localSession;
        this.offset = offset;
    }

    @Override
    public void run() {
        // buildImportRequest puts the station callsign in settings and the account fingerprint
        // in session.
        String reason = localSession.isEmpty() ? source : source + " · " + localSession;
        ClublogHistoryReview review = new ClublogHistoryReview((String) importRequest.settings, qsoKey,
                (String) importRequest.session, adif, reason, updatedAtMs);
        OperatorDao dao = uploader.qsoDao;
        DatabaseExecutor.execute(dao.db, false, true, new SwitchDispatcher(14, dao, review));
    }
}
