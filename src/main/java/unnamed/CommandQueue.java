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
}
