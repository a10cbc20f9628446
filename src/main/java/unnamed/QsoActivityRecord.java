package unnamed;

/** Stored activation reference of a QSO transaction, in the order it was entered. */
public final class QsoActivityRecord {
    public final int ordinal;
    public final String qsoId;
    public final String programId;
    public final String reference;

    public QsoActivityRecord(int ordinal, String qsoId, String programId, String reference) {
        this.ordinal = ordinal;
        this.qsoId = qsoId == null ? "" : qsoId;
        this.programId = programId == null ? "" : programId;
        this.reference = reference == null ? "" : reference;
    }
}
