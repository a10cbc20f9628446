package unnamed;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pending contacts to recover after a start, as JSON rows in the recovery journal's shape
 * (entry, reason, origin), and a message for the operator; the message is empty when nothing went
 * wrong.
 */
public final class Snapshot {
    public final JSONArray entries;
    public final String message;

    public Snapshot(JSONArray entries, String message) {
        this.entries = entries;
        this.message = message == null ? "" : message;
    }

    /**
     * The database's pending entries come first, in query order. Rows of the older file journal
     * follow only for ids the database does not hold, so a contact is never recovered twice. An
     * unreadable journal is reported through the logger and in the message; the database entries
     * are still returned.
     */
    public static Snapshot fromEntries(LinkedHashMap entriesById, RuntimeServiceHub journal, ErrorLogger2 logger) {
        JSONArray rows = new JSONArray();
        String message = "";
        try {
            for (Descriptor pending : (Collection<Descriptor>) entriesById.values()) {
                JSONObject row = new JSONObject();
                row.put("entry", pending.record.toJson());
                row.put("reason", pending.message == null ? "" : pending.message);
                row.put("origin", pending.direction.name());
                row.put("stationId", pending.stationId);
                rows.put(row);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not serialize pending QSO.", e);
        }
        LinkedHashMap legacy = null;
        try {
            legacy = journal == null ? null : journal.readPendingJournal();
        } catch (Exception | LinkageError e) {
            message = "Pending-QSO recovery journal could not be read; it was left in place.";
            if (logger != null) {
                logger.log(message, e);
            }
        }
        if (legacy != null) {
            // The journal map is keyed by the entry's id.
            for (Map.Entry journalRow : (Set<Map.Entry>) legacy.entrySet()) {
                if (entriesById.containsKey(journalRow.getKey())) {
                    continue;
                }
                DeferredPending pending = (DeferredPending) journalRow.getValue();
                try {
                    JSONObject row = new JSONObject();
                    row.put("entry", pending.entry.toJson());
                    row.put("reason", pending.reason);
                    row.put("origin", pending.origin.name());
                    rows.put(row);
                } catch (Exception e) {
                    throw new IllegalStateException("Could not serialize pending QSO.", e);
                }
            }
        }
        return new Snapshot(rows, message);
    }
}
