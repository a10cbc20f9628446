package unnamed;

/**
 * Declares two operations, open and deliver, each taking a long as its first argument.
 */
public interface RadioTransport {
    ErrorListener open(long d, TimeoutTask messages, Composable spotQueue);
    void deliver(long d, CompletionSource eventListener);
}
