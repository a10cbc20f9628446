package unnamed;

/**
 * Station states. Declaration order fixes each constant's ordinal.
 */
public enum StationState {
    READY,
    NO_WORK,
    RESPONSE_WAIT,
    OPERATOR_STOP,
    OPERATOR_OVERRIDE,
    SAFETY_HOLD,
    CONNECTION_HOLD,
    PREPARING,
    UNKNOWN;

    /**
     * This state while it stands for a QSO under way (TX being prepared or a response awaited),
     * else null: a tracker whose state has a current() holds a QSO in progress.
     */
    public StationState current() {
        return this == PREPARING || this == RESPONSE_WAIT ? this : null;
    }
}
