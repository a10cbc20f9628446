package unnamed;

import android.app.Activity;
import android.widget.TextView;

/**
 * Background work started from a QSO sync panel, by kind. Kind 4 is the QRZ Logbook backfill asked
 * from the QRZ panel (DialogAction kind 5, run on the background executor): the logged QSOs not yet
 * in the QRZ book are added to it (all of them when backfill is checked), the QRZ sync state is
 * refreshed, a backfill sync is asked for when something was added, and the count is shown on the
 * panel's status line on the UI thread (DeferredAction kind 9). This is the same work that
 * ModeChangeAction kind 4 does for the settings screen.
 */
public final class PanelTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object view;
    public final boolean flag;

    public PanelTask(int kind, Object target, Object view, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.view = view;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4: {
                QrzPanel panel = (QrzPanel) target;
                TextView label = (TextView) view;
                boolean backfill = flag;
                QsoSyncManager sync = (QsoSyncManager) panel.controller;
                long now = Clock.wallClock.getAsLong();
                LocalBookHolder books = (LocalBookHolder) sync.lotwSpots;
                int added;
                // Opening the book and counting additions both hold the books monitor.
                synchronized (books) {
                    LocalBook book = books.store.openBook();
                    if (book == null) {
                        added = 0;
                    } else {
                        int[] counter = new int[]{0};
                        BatchTask task = new BatchTask(books, book, backfill, now, counter);
                        books.scheduler.runBatch(new StoreTask(7, task));
                        added = counter[0];
                    }
                }
                sync.refreshQrzState();
                if (added > 0) {
                    sync.scheduleQrzSync("backfill");
                }
                ((Activity) panel.context).runOnUiThread(new DeferredAction(panel, label, added, 9));
                return;
            }
            default:
                throw new IllegalStateException("Unknown panel task " + kind);
        }
    }
}
