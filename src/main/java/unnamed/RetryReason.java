package unnamed;

/**
 * Why a READY_TO_SEND_RR73 session sends its retry text instead of planning a new transmission,
 * in priority order.
 */
public enum RetryReason {
    ACTIVE_CLOSEOUT_RETRY,
    PENDING_COURTESY,
    OPERATOR_MESSAGE
}
