package unnamed;

/**
 * Where background stores and workspace code report status lines.
 */
public interface StatusLogger {
    void log(String message);

    /** Logs under the sink's own kind; by default the same as log. */
    default void logByKind(String message) {
        log(message);
    }
}
