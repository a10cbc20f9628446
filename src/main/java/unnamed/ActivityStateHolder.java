package unnamed;

/**
 * Four slots whose contents depend on kind. Kind 23 is the content of an operator-database backup
 * as QsoLogRepository.readBackup reads it: the activity sessions, the QSO rows, the activation
 * references and the QSO references (each an ArrayList). Kind 10 is the log's sync service: the
 * database, the QSO DAO, the preferences and the error sink, in that order.
 */
public final class ActivityStateHolder {
    public final Object activities;
    public final Object qsos;
    public final Object activationReferences;
    public final Object qsoReferences;
    public final int kind;
    /** Kind 10's QSO DAO (the second slot), which the import sync writes through; null otherwise. */
    public final OperatorDao dao;

    public ActivityStateHolder(Object activities, Object qsos, Object activationReferences,
            Object qsoReferences, int kind) {
        this.activities = activities;
        this.qsos = qsos;
        this.activationReferences = activationReferences;
        this.qsoReferences = qsoReferences;
        this.kind = kind;
        this.dao = kind == 10 ? (OperatorDao) qsos : null;
    }
}
