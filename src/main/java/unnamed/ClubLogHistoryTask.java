/*
 * Runnable whose behaviour depends on which constructor built it. Mode 0 comes from the (host,
 * page, count) constructor: it passes the page to the host uploader's removeImported, then counts
 * QSOs in qsoDao for the page's settings string. It then clears the importer's running flag and
 * posts a HistoryCallback carrying count and that total to the primary ClockHost. Mode 1 only
 * publishes a progress line through host.setStatus. Any exception or linkage error in mode 0 is
 * handed to host.reportFailure.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ClubLogHistoryTask implements Runnable {
    public final HistoryImporter host;
    public final ExchangeBuilder page;
    public final int count;
    public final int mode;

    public ClubLogHistoryTask(HistoryImporter host, ExchangeBuilder page, int count) {
        this.mode = 0;
        this.host = host;
        this.page = page;
        this.count = count;
    }

    public ClubLogHistoryTask(HistoryImporter host, int count, ExchangeBuilder page) {
        this.mode = 1;
        this.host = host;
        this.count = count;
        this.page = page;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            ClubLogUploader source = (ClubLogUploader) host.source;
            try {
                source.removeImported(page);
                String current = (String) page.settings;
                int total = source.qsoDao.countFor(current);
                ((AtomicBoolean) host.running).set(false);
                AppSupport support = (AppSupport) host.context;
                HistoryCallback callback = new HistoryCallback(host,
                        page, count, total, 1);
                ((ClockHost) support.primary).post(callback);
            } catch (Exception | LinkageError error) {
                host.reportFailure(error);
            }
            return;
        }
        default: {
            // Example: count 40 with 120 entries in page.cache gives "ClubLog history: checking 40
            // of 120 remote QSOs…".
            String message = "ClubLog history: checking "
                + count + " of " + ((List) page.cache).size()
                + " remote QSOs…";
            host.setStatus(message);
        }
        }
    }

}
