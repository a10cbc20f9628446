package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * One QRZ history page: fetches the QSOs after the cursor and hands them to the remote-history
 * merge of the local log. A clean merge goes on to HistoryImportTask (through
 * QrzHistoryImportTask), which records them, saves the new cursor and schedules the next page; a
 * batch that needs review pauses the import. The session counters ride along unchanged; an empty
 * page finishes the import with them.
 */
public final class PageStep implements Runnable {
    public final HistoryImporter importer;
    public final RuntimeServiceHub response;
    public final long throughInclusive;
    public final int imported;
    public final int checked;
    public final int unmatched;
    public final String firstFailure;
    public final boolean persistProgress;

    public PageStep(HistoryImporter importer, RuntimeServiceHub response, long throughInclusive, int imported,
            int checked, int unmatched, String firstFailure, boolean persistProgress) {
        this.importer = importer;
        this.response = response;
        this.throughInclusive = throughInclusive;
        this.imported = imported;
        this.checked = checked;
        this.unmatched = unmatched;
        this.firstFailure = firstFailure;
        this.persistProgress = persistProgress;
    }

    @Override
    public void run() {
        HistoryImporter importer = this.importer;
        try {
            List rows = importer.fetchPage(response, throughInclusive);
            if (rows.isEmpty()) {
                importer.finishImport(response, imported, checked, unmatched, firstFailure);
                return;
            }
            ArrayList records = new ArrayList(rows.size());
            ArrayList entries = new ArrayList(rows.size());
            // The next cursor is one past the highest log id of the page.
            long next = throughInclusive;
            for (Object row : rows) {
                SettingsMap remote = new SettingsMap(new LinkedHashMap(((CaseInsensitiveFields) row).values));
                String logId = remote.getLogId();
                if (!logId.isEmpty()) {
                    next = Math.max(next, Long.parseLong(logId) + 1L);
                }
                records.add(remote.values);
                entries.add(new TupleKey(remote, remote, null));
            }
            RemotePage page = new RemotePage(Collections.unmodifiableList(entries));
            QrzHistoryImportTask onReady = new QrzHistoryImportTask(importer, page, response, persistProgress, next,
                    checked, rows, imported, unmatched, firstFailure);
            // The QRZ records are ADIF records already, so they go into the merge as fetched. The
            // merge hub runs the batch on the log store of the persistence owner.
            ((RuntimeServiceHub) importer.cache).submitRemoteBatch(records, "", UUID.randomUUID().toString(),
                    Function.identity(), onReady, new ActionConsumer3(13, importer));
        } catch (Exception | LinkageError error) {
            importer.reportFailure(error);
        }
    }
}
