package unnamed;

/**
 * Commands are submitted under a name, and cancel uses that name to withdraw them.
 */
public interface CommandQueue {
    boolean isBusy();

    void cancel(String commandName);

    String getStatus();

    void setStatus(String status);

    boolean submit(Runnable command, String commandName);

    /** A message the operator should see, not only the log. */
    void scanAndWait(String message);

    default void post(String message) {
        scanAndWait(message);
    }

    default void warn(String message) {
        scanAndWait(message);
    }

    /** A diagnostic line; it goes where setStatus sends its lines. */
    default void log(String line) {
        setStatus(line);
    }

    default void logMessage(String line) {
        setStatus(line);
    }

    /** At startup with uploads stopped, records how many QSOs are still waiting to be sent. */
    default void logPending(int count) {
        log("CLUBLOG|event=PENDING_WHILE_STOPPED|count=" + count);
    }
}
