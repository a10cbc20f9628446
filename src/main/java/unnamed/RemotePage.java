package unnamed;

import java.util.List;

/**
 * One page of remote QRZ history: the fetched entries (TupleKey: the remote record and its receipt
 * fields) in page order. HistoryImportTask pairs them by index with the verification results.
 */
public final class RemotePage {
    public final List entries;

    public RemotePage(List entries) {
        this.entries = entries;
    }
}
