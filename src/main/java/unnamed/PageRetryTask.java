/*
 * Re-runs the LoTW history import with the same account, remaining ranges and running counts,
 * raising only the attempt number by one.
 */
package unnamed;

import java.util.List;

/** Retries the same LoTW history page after a busy report, one attempt further on. */
public final class PageRetryTask implements Runnable {
    public final QsoSyncManager importer;
    public final SessionEntry account;
    public final List remaining;
    public final ImportCounts counts;
    public final int attempt;

    public PageRetryTask(QsoSyncManager importer, SessionEntry account, List remaining, ImportCounts counts, int attempt) {
        this.importer = importer;
        this.account = account;
        this.remaining = remaining;
        this.counts = counts;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        // The remaining list and counts go in as the same objects this task holds, so the retry
        // picks up where the busy page stopped.
        this.importer.importLotwRanges(this.account, this.remaining, this.counts, this.attempt + 1);
    }
}
