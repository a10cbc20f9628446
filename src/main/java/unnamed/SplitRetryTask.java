package unnamed;

import java.util.List;

/**
 * Retries a LoTW history range that was too long for the server as the shorter ranges it was
 * split into; each of them starts again at attempt 0.
 */
public final class SplitRetryTask implements Runnable {
    public final QsoSyncManager importer;
    public final SessionEntry account;
    public final List ranges;
    public final ImportCounts counts;
    public final int kind;

    public SplitRetryTask(QsoSyncManager importer, SessionEntry account, List ranges, ImportCounts counts, int kind) {
        this.importer = importer;
        this.account = account;
        this.ranges = ranges;
        this.counts = counts;
        this.kind = kind;
    }

    @Override
    public void run() {
        this.importer.importLotwRanges(this.account, this.ranges, this.counts, 0);
    }
}
