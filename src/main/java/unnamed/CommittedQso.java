package unnamed;

/**
 * A QSO read back from the operator database after its commit, with whether its activity is a
 * structured one (an activity with a program).
 */
public final class CommittedQso {
    public final QsoRecord2 qso;
    public final boolean structuredActivity;

    public CommittedQso(QsoRecord2 qso, boolean structuredActivity) {
        this.qso = qso;
        this.structuredActivity = structuredActivity;
    }
}
