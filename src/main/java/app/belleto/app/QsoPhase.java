/*
 * Ordered phases of one QSO exchange, from idle through report, R-report and final messages to
 * completion, each carrying a display label.
 */
package app.belleto.app;

enum QsoPhase {
    IDLE("Idle"),
    READY_TO_CALL("Ready to call"),
    AWAITING_REPORT("Awaiting report"),
    READY_TO_SEND_REPORT("Ready to send report"),
    AWAITING_R_REPORT("Awaiting R-report"),
    READY_TO_SEND_R_REPORT("Ready to send R-report"),
    AWAITING_FINAL("Awaiting final"),
    READY_TO_SEND_RR73("Ready to send RR73"),
    READY_TO_SEND_73("Ready to send 73"),
    COMPLETE("Complete");

    final String label;

    QsoPhase(String label) {
        this.label = label;
    }
}
