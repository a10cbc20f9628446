/*
 * Seven named states an auto-reply decision can report, from READY onward.
 */
package unnamed;

public enum AutoReplyState {
    READY,
    NO_POLICY,
    MANUAL_73,
    NOT_RR73,
    ACTIVE_RETRY,
    PENDING_COURTESY,
    OPERATOR_MESSAGE;

}
