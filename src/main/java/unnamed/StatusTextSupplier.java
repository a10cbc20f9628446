package unnamed;

/**
 * Produces a one-line status text on demand, such as the result of a radio request.
 */
public interface StatusTextSupplier {
    String getStatusText();
}
