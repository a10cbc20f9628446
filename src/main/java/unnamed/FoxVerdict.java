package unnamed;

/**
 * Why a caller may or may not be answered while working as a fox (one station answering several
 * callers): only COMPOUND callers are answered together with the current station.
 */
public enum FoxVerdict {
    DISABLED,
    NO_CURRENT_STATION,
    NO_WAITING_CALLER,
    UNSUPPORTED_MODE,
    MODE_MISMATCH,
    SLOT_MISMATCH,
    AMBIGUOUS_BASE_CALL,
    COMPOUND
}
