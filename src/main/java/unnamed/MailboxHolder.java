package unnamed;

import java.util.ArrayDeque;
import java.util.List;

/**
 * A mailbox that producers post messages to and one consumer drains in posting order. The hub built
 * on it (mode 18) drains into its own list.
 */
public final class MailboxHolder {
    private final ArrayDeque<Object> messages = new ArrayDeque<>();

    public synchronized void post(Object message) {
        messages.addLast(message);
    }

    /** Moves every waiting message into sink, oldest first, and returns how many were moved. */
    public synchronized int drainTo(List<Object> sink) {
        int count = messages.size();
        while (!messages.isEmpty()) {
            sink.add(messages.pollFirst());
        }
        return count;
    }
}
