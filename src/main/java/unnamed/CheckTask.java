package unnamed;

import java.util.List;

/**
 * Background steps of the history imports, told apart by kind. Kind 6 saves the LoTW history
 * checkpoint once every segment of a date range is stored, then goes on with the remaining ranges.
 */
public final class CheckTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public CheckTask(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6: {
                QsoSyncManager importer = (QsoSyncManager) first;
                SessionEntry account = (SessionEntry) second;
                DateRange window = (DateRange) third;
                List remaining = (List) fourth;
                ImportCounts counts = (ImportCounts) fifth;
                try {
                    // Ranges run from the newest back in time, so a finished range means the
                    // history is complete through the day before its start.
                    String completedThrough = window.start.minusDays(1L).toString();
                    OperatorDao store = ((LotwUploadManager) importer.lock).qsoDao;
                    String callsign = (String) account.key;
                    String key = LotwHistoryProgress.keyFor((String) account.client, callsign);
                    LotwHistoryProgress saved = new LotwHistoryProgress(callsign, key, completedThrough);
                    AdifLotwUtils.runInDatabase(store.database, false, true, connection -> {
                        store.slotQueries.upsert((DatabaseConnection) connection, saved);
                        return null;
                    });
                } catch (RuntimeException | LinkageError failure) {
                    // Without its checkpoint the import stops, so a later run repeats the range
                    // instead of skipping it.
                    importer.reportImportFailure(failure);
                    return;
                }
                importer.importLotwRanges(account, remaining, counts, 0);
                return;
            }
            default:
                throw new IllegalStateException("CheckTask kind " + kind + " has no action.");
        }
    }
}
