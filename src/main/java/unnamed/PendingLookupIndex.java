package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/**
 * The listeners waiting for a callbook lookup, by upper-cased callsign. Callers hold this object's
 * lock while they read or change {@link #delegate}; the remove methods take it themselves.
 */
public final class PendingLookupIndex {
    public final HashMap<String, ArrayList<Object>> delegate = new HashMap<>();

    /**
     * Takes every waiter of the callsign off the index and returns them, an empty list when
     * none waits.
     */
    public synchronized List<Object> removeEntries(String callsign) {
        ArrayList<Object> waiting = delegate.remove(callsign);
        return waiting == null ? Collections.emptyList() : Collections.unmodifiableList(waiting);
    }

    /** removeEntries under the name the lookup code uses when a task could not start. */
    public List<Object> removePending(String callsign) {
        return removeEntries(callsign);
    }

    /**
     * Hands each waiter to the handler; a handler that throws for one waiter does not keep the
     * others from being told.
     */
    public static void forEachSafely(List<?> waiters, Consumer<Object> handler) {
        for (Object waiter : waiters) {
            try {
                handler.accept(waiter);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }
}
