package unnamed;

/** Takes the message describing a failure. */
public interface FailureConsumer {
    void accept(String message);
}
