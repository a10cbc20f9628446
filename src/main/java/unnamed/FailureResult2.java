/*
 * Carries a failure's Throwable as a StationUtils result, printed as FAILURE with the cause's
 * message.
 */
package unnamed;

public final class FailureResult2 extends StationUtils {
    public final Throwable cause;

    public FailureResult2(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public final String toString() {
        return "FAILURE (" + this.cause.getMessage() + ")";
    }
}
