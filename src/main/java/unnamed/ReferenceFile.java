package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logbook's handle on its saved session file (LogbookManager keeps one, StateExporter reads
 * it while exporting). readPendingLogs takes the QSO logs a session snapshot still holds as
 * pending ("pendingQsoLogs", as StateExporter writes them) for the migration into SQLite.
 */
public final class ReferenceFile {
    public final int kind;

    public ReferenceFile(int kind) {
        this.kind = kind;
    }

    /**
     * A missing file has no pending logs. A file that cannot be read or parsed, or whose
     * pendingQsoLogs is not an array, is an IOException, so the caller keeps the source.
     */
    public static JSONArray readPendingLogs(File snapshot) throws IOException {
        if (snapshot == null || !snapshot.isFile()) {
            return new JSONArray();
        }
        String text = new String(Files.readAllBytes(snapshot.toPath()), StandardCharsets.UTF_8);
        if (text.trim().isEmpty()) {
            return new JSONArray();
        }
        try {
            JSONObject json = new JSONObject(text);
            if (!json.has("pendingQsoLogs") || json.isNull("pendingQsoLogs")) {
                return new JSONArray();
            }
            JSONArray logs = json.optJSONArray("pendingQsoLogs");
            if (logs == null) {
                throw new IOException("Session snapshot pendingQsoLogs is not a list.");
            }
            return logs;
        } catch (JSONException e) {
            throw new IOException("Session snapshot is not valid JSON: " + e.getMessage(), e);
        }
    }
}
