package unnamed;

import java.util.LinkedHashMap;

/**
 * The calls whose QSOs were suspended with their state kept (QsoSession.saveState), each with how
 * often it was held, oldest first. Resuming a suspended QSO releases its call. Guarded by its own
 * monitor.
 */
public final class QsoHoldQueue {
    private final LinkedHashMap<String, Integer> held = new LinkedHashMap<>();

    private static String key(String call) {
        return call == null ? "" : call.trim().toUpperCase(java.util.Locale.ROOT);
    }

    /** Holds the call; a call held again counts once more and keeps its place. */
    public synchronized void hold(String call) {
        String key = key(call);
        if (!key.isEmpty()) {
            held.merge(key, 1, Integer::sum);
        }
    }

    /** Releases the call's hold; false when it was not held. */
    public synchronized boolean release(String call) {
        return held.remove(key(call)) != null;
    }

    public synchronized boolean isHeld(String call) {
        return held.containsKey(key(call));
    }

    /** How often the call was held since it was last released; 0 when it is not held. */
    public synchronized int holdCount(String call) {
        Integer count = held.get(key(call));
        return count == null ? 0 : count;
    }
}
