package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The spots heard from PSK Reporter, indexed by call: the newest spot of each call (at most 1024
 * calls, oldest dropped first by the caller) and, per scope and mode, the stations they name.
 * Callers lock the index around every use. publish tells the listeners that the index changed.
 */
public class SpotIndex {
    public final LinkedHashMap latestByCall = new LinkedHashMap();
    // scope + "|" + mode + "|" + call to StationEntry
    public final HashMap modeStations = new HashMap();
    public final ArrayList listeners = new ArrayList();
    // The scope stations are filed under: the current activation's id, "" outside one.
    public String scope = "";
    public long spotCount;
    public long revision;
    public long publishedAt;

    /** A call as the index keys it: trimmed and upper case, "" for null. */
    public static String normalizeCall(String call) {
        return call == null ? "" : call.trim().toUpperCase(Locale.US);
    }

    /**
     * The station of a call in a scope and mode. When create is set a missing station is added;
     * otherwise null is returned for it.
     */
    public StationEntry findStation(FtMode mode, String scope, String call, boolean create) {
        String normalized = normalizeCall(call);
        if (normalized.isEmpty() || mode == null) {
            return null;
        }
        String key = (scope == null ? "" : scope) + "|" + mode.name() + "|" + normalized;
        StationEntry entry = (StationEntry) modeStations.get(key);
        if (entry == null && create) {
            entry = new StationEntry(normalized, mode);
            modeStations.put(key, entry);
        }
        return entry;
    }

    /** The newest spot of a call, or null. */
    public SpotMessage latestFor(String call) {
        return (SpotMessage) latestByCall.get(normalizeCall(call));
    }

    /** Moves the index to another scope; the stations of the old scope stay for a return to it. */
    public void setScope(String newScope) {
        String next = newScope == null ? "" : newScope;
        if (!next.equals(scope)) {
            scope = next;
            revision++;
        }
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /** Marks the index changed at now and runs every listener, each on a copy of the list. */
    public void publish(long now) {
        revision++;
        publishedAt = now;
        List copy = new ArrayList(listeners);
        for (Object listener : copy) {
            ((Runnable) listener).run();
        }
    }
}
