package unnamed;

/**
 * A sweep stopped because the measured SWR broke the enforced limit, or because a sweep that
 * depends on protection lost valid live SWR telemetry.
 */
public final class SweepLimitException extends Exception {
    public SweepLimitException(String message) {
        super(message);
    }
}
