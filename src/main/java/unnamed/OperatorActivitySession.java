package unnamed;

/**
 * One activity session (a normal session or an activation) and the services its QSOs go to.
 */
public final class OperatorActivitySession {
    public final String id;
    public final String kind;
    public final String primaryProgramId;
    public final String reference;
    public final long startedAtMillis;
    public final long endedAtMillis;
    public final boolean active;
    public final boolean includePotaReferenceInComment;
    public final boolean qrzLogbookEnabled;
    public final boolean qrzLogbookSelectionSet;
    public final boolean clubLogEnabled;
    public final boolean lotwEnabled;
    public final boolean imported;

    public OperatorActivitySession(String id, String kind, String primaryProgramId, String reference,
            long startedAtMillis, long endedAtMillis, boolean active, boolean includePotaReferenceInComment,
            boolean qrzLogbookEnabled, boolean qrzLogbookSelectionSet, boolean clubLogEnabled,
            boolean lotwEnabled, boolean imported) {
        this.id = id;
        this.kind = kind;
        this.primaryProgramId = primaryProgramId;
        this.reference = reference;
        this.startedAtMillis = startedAtMillis;
        this.endedAtMillis = endedAtMillis;
        this.active = active;
        this.includePotaReferenceInComment = includePotaReferenceInComment;
        this.qrzLogbookEnabled = qrzLogbookEnabled;
        this.qrzLogbookSelectionSet = qrzLogbookSelectionSet;
        this.clubLogEnabled = clubLogEnabled;
        this.lotwEnabled = lotwEnabled;
        this.imported = imported;
    }
}
