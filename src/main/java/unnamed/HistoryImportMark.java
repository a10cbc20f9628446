package unnamed;

/**
 * Marks one Club Log history import as written: how many QSOs it brought, for which station
 * callsign and account session, and the import session it belongs to. It is stored after all of
 * the import's receipts are queued, so a present mark means the whole batch was taken.
 */
public final class HistoryImportMark {
    public final int qsoCount;
    public final String stationCallsign;
    public final String accountSession;
    public final String sessionId;

    public HistoryImportMark(int qsoCount, String stationCallsign, String accountSession, String sessionId) {
        this.qsoCount = Math.max(0, qsoCount);
        this.stationCallsign = stationCallsign == null ? "" : stationCallsign;
        this.accountSession = accountSession == null ? "" : accountSession;
        this.sessionId = sessionId == null ? "" : sessionId;
    }

    @Override
    public final String toString() {
        return "HistoryImportMark(qsoCount=" + qsoCount + ", station=" + stationCallsign
                + ", session=" + sessionId + ")";
    }
}
