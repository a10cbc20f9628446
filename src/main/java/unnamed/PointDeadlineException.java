package unnamed;

/**
 * One sweep point ran past its own deadline; the sweep as a whole may still have time left.
 */
public final class PointDeadlineException extends Exception {
    public PointDeadlineException(String message) {
        super(message);
    }
}
