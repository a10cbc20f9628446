/*
 * Callback contract for reporting an error message with its cause.
 */
package unnamed;

public interface ErrorLogger2 {
    void log(String message, Throwable throwable);
}
