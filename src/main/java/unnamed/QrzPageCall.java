package unnamed;

import java.util.concurrent.Callable;

/**
 * Fetches one page of the QRZ Logbook history: the QSOs logged after the cursor (the last log id
 * already seen), at most one page of 50, as ADIF records.
 */
public class QrzPageCall implements Callable<Object> {
    // Pages shorter than this are the last one (HistoryImportTask finishes the import on them).
    public static final int PAGE_SIZE = 50;

    public final HistoryImporter importer;
    public final RuntimeServiceHub session;
    public final long cursor;

    public QrzPageCall(HistoryImporter importer, RuntimeServiceHub session, long cursor) {
        this.importer = importer;
        this.session = session;
        this.cursor = cursor;
    }

    @Override
    public Object call() throws ImportException {
        // The session is what connectWithRetry opened: the validated book in target and its API
        // key in collaborator. The request goes through the sync's QRZ client, as the connect did.
        QsoSyncManager uploader = (QsoSyncManager) importer.source;
        String apiKey = (String) session.collaborator;
        return ((RuntimeServiceHub) uploader.context).fetchAdifEntries(apiKey,
                "AFTERLOGID:" + Math.max(0L, cursor) + ",TYPE:ADIF,MAX:" + PAGE_SIZE);
    }
}
