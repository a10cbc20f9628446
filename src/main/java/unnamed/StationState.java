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
    UNKNOWN
}
