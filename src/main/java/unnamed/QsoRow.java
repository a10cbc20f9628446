/*
 * Holds one stored QSO transaction row as immutable fields and turns absent values into defaults
 * in the constructor, so most columns need no null checks. QsoRepository.toSession reads the
 * activity columns to rebuild the activation a pending transaction ran under, and
 * QsoWindowQueries.loadSince collects the row ids to fetch their events.
 */
package unnamed;

/**
 * Stored row of one QSO transaction of an operating session. Enum columns hold constant names;
 * completedQsoId links the logged QSO once it is committed.
 */
public final class QsoRow {
    public final String id;
    public final String operatingSessionId;
    public final String callsign;
    public final String mode;
    public final String band;
    public final String status;
    public final String origin;
    public final long frequencyHz;
    public final String activityKind;
    public final String activitySessionId;
    public final String activityReference;
    public final boolean includePotaReferenceInComment;
    public final long startedMillis;
    public final long activityStartedAtMillis;
    public final long updatedAtMillis;
    public final int transactionOrder;
    public final long completedMillis;
    public final String controllerJson;
    public final String completedQsoId;
    public final boolean logDeleted;

    public QsoRow(String id, String operatingSessionId, String callsign, String mode, String band,
            String status, String origin, long frequencyHz, String activityKind,
            String activitySessionId, String activityReference,
            boolean includePotaReferenceInComment, long startedMillis, long updatedAtMillis,
            int transactionOrder, long completedMillis, String controllerJson,
            String completedQsoId, boolean logDeleted) {
        // Every string column except controllerJson and completedQsoId turns null into "", so a
        // missing id, callsign or mode reads as empty instead of failing a later string call.
        this.id = id == null ? "" : id;
        this.operatingSessionId = operatingSessionId == null ? "" : operatingSessionId;
        this.callsign = callsign == null ? "" : callsign;
        this.mode = mode == null ? "" : mode;
        this.band = band == null ? "" : band;
        this.status = status == null ? "" : status;
        this.origin = origin == null ? "" : origin;
        this.frequencyHz = frequencyHz;
        this.activityKind = activityKind == null ? "" : activityKind;
        this.activitySessionId = activitySessionId == null ? "" : activitySessionId;
        // QsoRepository.toSession treats an empty or blank activityReference as the normal log,
        // whatever activityKind holds.
        this.activityReference = activityReference == null ? "" : activityReference;
        this.includePotaReferenceInComment = includePotaReferenceInComment;
        this.startedMillis = startedMillis;
        // Takes startedMillis, because the constructor has no argument of its own for the activity
        // start, so toSession hands the transaction's own start time to Activation.fromKind.
        this.activityStartedAtMillis = startedMillis;
        this.updatedAtMillis = updatedAtMillis;
        this.transactionOrder = transactionOrder;
        this.completedMillis = completedMillis;
        // A null controller state becomes "{}", an empty JSON object, so a reader of this column
        // gets an object rather than null.
        this.controllerJson = controllerJson == null ? "{}" : controllerJson;
        // A null link means the transaction did not end in a committed QSO.
        this.completedQsoId = completedQsoId;
        this.logDeleted = logDeleted;
    }
}
