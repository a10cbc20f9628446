/*
 * Possible results of one transmit attempt, from submitted audio through holds and stops to
 * unknown.
 */
package unnamed;

public enum TxOutcome {
    AUDIO_SUBMITTED,
    ATTEMPTED_NO_AUDIO,
    ATTEMPTED_UNCONFIRMED,
    ELIGIBLE_UNRESERVED,
    NO_WORK,
    RESPONSE_WAIT,
    OPERATOR_STOP,
    OPERATOR_OVERRIDE,
    SAFETY_HOLD,
    CONNECTION_HOLD,
    PREPARING,
    UNKNOWN;
}
