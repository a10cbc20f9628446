/*
 * Declares taking, publishing and rejecting messages, a readiness check and named task submission
 * that reports acceptance.
 */
package unnamed;

public interface MessageChannel {
    String takeMessage();

    void reject(String reason);

    boolean isReady();

    void publish(String message);

    boolean submit(Runnable onAccepted, String worker);
}
