package unnamed;

/**
 * Holds the receive path until the decision point of the current window. awaitMillis waits the
 * given time and answers false when the waiting thread was interrupted, so the caller abandons the
 * window; the interrupt stays set for the thread's owner.
 */
public final class RxGate {

    public boolean awaitMillis(long millis) {
        try {
            Thread.sleep(Math.max(0L, millis));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
