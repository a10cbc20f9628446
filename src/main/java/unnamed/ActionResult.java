package unnamed;

/**
 * Where the planned transmit action stands: nothing to do, preparing the transmission, waiting for
 * the response, or held back for safety.
 */
public enum ActionResult {
    NO_WORK,
    PREPARING,
    RESPONSE_WAIT,
    SAFETY_HOLD
}
