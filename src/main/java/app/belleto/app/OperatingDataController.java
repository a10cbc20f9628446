/*
 * Loads the QSO log from the logbook service into the in-memory log controller, and merges the
 * newest QSO backup into both. load replaces the controller's contents with what the service read
 * and passes on its duplicate and malformed line counts. importLatest checks that a backup file
 * exists and holds readable QSOs, takes a pre-import backup, then appends only entries whose
 * identity key the controller lacks. Both return small result objects with final fields.
 */
package app.belleto.app;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class OperatingDataController {
    private final LogbookService service;
    private final QsoLogController logs;

    OperatingDataController(LogbookService service, QsoLogController logs) {
        if (service == null || logs == null) {
            throw new IllegalArgumentException("Logbook service and controller are required.");
        }
        this.service = service;
        this.logs = logs;
    }

    LoadResult load() throws IOException {
        QsoLogRepository.LoadResult loaded = service.load();
        // The controller is replaced first, so the returned entries are what it holds after the
        // load rather than the service's raw list.
        logs.replaceAll(loaded.entries);
        return new LoadResult(logs.snapshot(), loaded.duplicateLines, loaded.malformedLines);
    }

    ImportResult importLatest(String backupTimestamp) throws Exception {
        File source = service.latestBackup();
        // A null source is passed through into the result, so callers can see an ImportResult
        // whose source is null.
        if (source == null || !source.isFile()) {
            return new ImportResult(source, 0, 0, "Import skipped: no QSO backup found.");
        }
        ArrayList<QsoLogEntry> imported = service.readLatestBackup();
        if (imported.isEmpty()) return new ImportResult(source, 0, 0,
                "Import skipped: backup has no readable QSOs:\n" + source.getAbsolutePath());
        // The pre-import backup is taken only once the backup is known to hold QSOs, and before
        // any entry is appended.
        service.backupQso("pre-import", backupTimestamp);
        List<QsoLogEntry> additions = logs.missingFrom(imported, QsoLogEntry::identityKey);
        int appended = 0;
        for (QsoLogEntry entry : additions) {
            service.append(entry);
            // Each missing entry is appended through the service, but only entries the controller
            // actually accepts are counted.
            if (logs.addIfAbsent(entry)) appended++;
        }
        // Skipped counts backup entries whose identity key was already present: a backup of 10
        // with 7 missing gives skipped 3, and appended may be below 7 if the controller rejects
        // some.
        return new ImportResult(source, appended, imported.size() - additions.size(),
                "Imported " + appended + " QSO" + (appended == 1 ? "" : "s") + " from:\n" + source.getAbsolutePath());
    }

    static final class LoadResult {
        final List<QsoLogEntry> entries;
        final int duplicateLines;
        final int malformedLines;

        LoadResult(List<QsoLogEntry> entries, int duplicateLines, int malformedLines) {
            // Copying before wrapping means later changes to the caller's list do not show
            // through.
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            this.duplicateLines = duplicateLines;
            this.malformedLines = malformedLines;
        }
    }

    static final class ImportResult {
        final File source;
        final int imported;
        final int skipped;
        final String message;

        ImportResult(File source, int imported, int skipped, String message) {
            this.source = source;
            this.imported = imported;
            this.skipped = skipped;
            // A null message becomes an empty string.
            this.message = message == null ? "" : message;
        }
    }
}
