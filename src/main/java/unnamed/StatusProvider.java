package unnamed;

/**
 * Implementations rebuild the text in refresh and return it from getSummary.
 */
public interface StatusProvider {

    /**
     * Rebuilds the status text.
     */
    void refresh();

    /**
     * @return the current status text
     */
    String getSummary();
}
