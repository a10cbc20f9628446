package unnamed;

/**
 * The whole sweep ran past its deadline.
 */
public final class SweepDeadlineException extends Exception {
    public SweepDeadlineException(String message) {
        super(message);
    }
}
