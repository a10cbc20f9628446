/*
 * Callback that holds the settings of a QRZ history import run. When a result arrives, it bundles
 * those settings with the verification and response into a HistoryImportTask. It then submits that
 * task to the hub's task runner under the name qrz-history-receipts.
 */
package unnamed;

import java.util.List;

public final class QrzHistoryImportTask
    implements ResultCallback2 {

    public final HistoryImporter store;

    public final RemotePage source;

    public final RuntimeServiceHub client;

    public final boolean forceRefresh;

    public final long since;

    public final int limit;

    public final List callSigns;

    public final int offset;

    public final int total;

    public final String cursor;

    public QrzHistoryImportTask(
        HistoryImporter store,
        RemotePage source,
        RuntimeServiceHub client,
        boolean forceRefresh,
        long since,
        int limit,
        List callSigns,
        int offset,
        int total,
        String cursor) {
        this.store = store;
        this.source = source;
        this.client = client;
        this.forceRefresh = forceRefresh;
        this.since = since;
        this.limit = limit;
        this.callSigns = callSigns;
        this.offset = offset;
        this.total = total;
        this.cursor = cursor;
    }

    @Override
    public final void onResult(ReadinessReport verification, TxWindow response) {
        HistoryImporter progressBar = this.store;
        RuntimeServiceHub hub =
            (RuntimeServiceHub) progressBar.context;
        // The response is passed between offset and total, not next to verification.
        HistoryImportTask receipts =
            new HistoryImportTask(
                progressBar,
                verification,
                source,
                client,
                forceRefresh,
                since,
                limit,
                callSigns,
                offset,
                response,
                total,
                cursor);
        boolean started =
            ((ScopedTasks) ((RuntimeServiceHub) hub.target).collaborator)
                .submit(
                    receipts,
                    "qrz-history-receipts");
        // When the runner refuses the task, the import ends with a pause message and is not
        // retried here.
        if (!started) {
            progressBar.endWithMessage(
                "QRZ history import paused before receipt recording.");
        }
    }
}
