package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The activation spots waiting for upload, in the order they were queued. Writers add to pending
 * under the queue's lock; snapshot() copies the list under the same lock, so a reader such as the
 * end-activation warning counts a consistent set.
 */
public final class SpotQueue {
    public final ArrayList<Object> pending = new ArrayList<>();

    public synchronized List<Object> snapshot() {
        return new ArrayList<>(pending);
    }
}
