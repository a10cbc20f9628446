/*
 * Five named phases, declared in ordinal order starting with NONE.
 */
package unnamed;

public enum CallerPhase {
    NONE,
    NO_CALLER_AT_START,
    RESPONSE_DECODE_WAIT,
    FALLBACK_DELAY_WAIT,
    CALLER_HANDOFF;

}
