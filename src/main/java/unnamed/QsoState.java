package unnamed;

/**
 * QSO progress states, each with a display label.
 */
public enum QsoState {
    IDLE("Idle"),
    READY_TO_CALL("Ready to call"),
    AWAITING_REPORT("Awaiting report"),
    READY_TO_SEND_REPORT("Ready to send report"),
    AWAITING_R_REPORT("Awaiting R-report"),
    READY_TO_SEND_R_REPORT("Ready to send R-report"),
    AWAITING_FINAL("Awaiting final"),
    READY_TO_SEND_RR73("Ready to send RR73"),
    READY_TO_SEND_73("Ready to send 73"),
    COMPLETE("Complete"),
    // A QSO left before its end; a late closeout can still complete it.
    SUSPENDED("Suspended");

    public final String label;

    QsoState(String label) {
        this.label = label;
    }

    /**
     * True only for the three AWAITING_ states; IDLE, COMPLETE and every READY_TO_SEND state
     * return false.
     */
    public final boolean isAwaitingReply() {
        return this == AWAITING_REPORT || this == AWAITING_R_REPORT || this == AWAITING_FINAL;
    }
}
