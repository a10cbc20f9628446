package unnamed;

/**
 * A DAO write whose kind is SwitchDispatcher's: the ClubLog history import's mark (kind 11) is
 * stored as the station's clublog_history_progress row, so the next import resumes at its offset
 * while the account and downloaded-log fingerprints still match.
 */
public final class DaoCall implements Executable {
    public final int kind;
    public final OperatorDao dao;
    public final HistoryImportMark mark;

    public DaoCall(int kind, OperatorDao dao, HistoryImportMark mark) {
        this.kind = kind;
        this.dao = dao;
        this.mark = mark;
    }

    @Override
    public final Object execute(Object database) {
        // The mark's count is the offset the merge continues from (ClubLogUploadTask passes it on
        // as scheduleMerge's nextOffset); its sessions are the two fingerprints of the progress row.
        ClublogHistoryProgress progress = new ClublogHistoryProgress(
                mark.qsoCount, mark.stationCallsign, mark.accountSession, mark.sessionId);
        return new SwitchDispatcher(kind, dao, progress).execute(database);
    }
}
