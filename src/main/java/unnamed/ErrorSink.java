package unnamed;

/** Takes the message of an error to show or log. */
public interface ErrorSink {
    void accept(String message);
}
