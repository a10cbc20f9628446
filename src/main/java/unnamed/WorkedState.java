package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stations worked in the current operation, by mode, band and call, with the unfinished QSOs
 * kept under the same keys. MainActivityBridge.refreshPendingQsos rebuilds it from the log
 * database after a restart; clearing the current operation empties it.
 */
public final class WorkedState {
    public final LinkedHashMap<String, WorkedEntry> worked = new LinkedHashMap<>();
    public final LinkedHashMap<String, List> pending = new LinkedHashMap<>();
    // When the state was last rebuilt from the database; -1 while it holds nothing restored.
    public long restoredAt = -1L;

    /** One key per mode, band and call; the call is compared upper-cased and trimmed. */
    public static String key(FtMode mode, Band band, String call) {
        return (mode == null ? "" : mode.name()) + "|" + (band == null ? "" : band.name()) + "|"
                + BelletoUtils.normalizeCall(call);
    }

    /**
     * Replaces the state with the rebuilt one. A later entry with the same key replaces an earlier
     * one, and each pending list is copied, so the caller's lists are not shared.
     */
    public final synchronized void restore(List entries, Map pendingByKey, long now) {
        worked.clear();
        pending.clear();
        for (Object item : entries) {
            WorkedEntry entry = (WorkedEntry) item;
            worked.put(key(entry.mode, entry.band, entry.call), entry);
        }
        for (Object item : pendingByKey.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            pending.put((String) entry.getKey(), new ArrayList((Collection) entry.getValue()));
        }
        restoredAt = now;
    }

    public final synchronized void clear() {
        worked.clear();
        pending.clear();
        restoredAt = -1L;
    }
}
