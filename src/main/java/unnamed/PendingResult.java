package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A result slot shared by a background task and the follow-up that shows it. Clearing the slot
 * (as closing the progress dialog does) tells the follow-up that nobody waits for the result.
 */
public final class PendingResult {
    public final AtomicReference<Object> result;

    public PendingResult(Object initial) {
        this.result = new AtomicReference<>(initial);
    }
}
