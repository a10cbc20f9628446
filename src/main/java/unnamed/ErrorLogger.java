package unnamed;

/**
 * Takes a message together with the throwable behind it.
 */
public interface ErrorLogger {
    void log(String message, Throwable throwable);
}
