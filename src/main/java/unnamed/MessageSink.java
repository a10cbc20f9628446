package unnamed;

/**
 * Has a single abstract method, so it can be implemented with a lambda.
 */
public interface MessageSink {
    /**
     * Receives the supplied message.
     *
     * @param message the message
     */
    void write(String message);
}
