package unnamed;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Callsigns the decoder may see only as hashes (our own call, the active QSO partner). Each call
 * handed to the decoder as knownCallsignsCsv lets it turn a hashed "<...>" back into the full
 * call. The least recently remembered calls are dropped beyond MAX_ENTRIES. Readers lock this
 * object to read entries.
 */
public final class HashCache {
    public static final int MAX_ENTRIES = 1000;

    public final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    /** Blank, hashed ("<...>") and malformed calls are ignored. */
    public final synchronized void remember(String call) {
        if (call == null) return;
        String normalized = call.trim().toUpperCase(Locale.US);
        if (normalized.isEmpty() || normalized.indexOf('<') >= 0 || normalized.indexOf(',') >= 0
                || normalized.indexOf(' ') >= 0) {
            return;
        }
        entries.put(normalized, System.currentTimeMillis());
    }

    /** The remembered calls as comma-separated text, least recently used first. */
    public final synchronized String snapshot() {
        return String.join(",", entries.keySet());
    }
}
