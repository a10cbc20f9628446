/*
 * Handles the steps of a history import, choosing by kind. Kind 0 receives the count of merged
 * duplicates, posts it, and then either ends the import on an operator stop or submits the ClubLog
 * download task. Any other kind ends the import with the string it receives.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class HistoryImportConsumer
        implements Consumer {
    public final int kind;
    public final HistoryImporter owner;

    public HistoryImportConsumer(HistoryImporter object, int n) {
        this.kind = n;
        this.owner = object;
    }

    @Override
    public final void accept(Object object) {
        int i = this.kind;
        HistoryImporter history = this.owner;
        switch (i) {
            case 0: {
                // A count of zero or less posts no merge status.
                Integer endTimeMillis = (Integer) object;
                if (endTimeMillis.intValue() > 0) {
                    history.setStatus("Merged " + endTimeMillis + " proven QRZ/ClubLog duplicates; local backup saved.");
                }
                // The stop flag is read after the merge step, so an operator stop skips the
                // download.
                if (((AtomicBoolean) history.stopFlag).get()) {
                    history.endWithMessage("ClubLog history import stopped by operator.");
                } else {
                    history.setStatus("Downloading ClubLog history…");
                    AppSupport support = (AppSupport) history.context;
                    ClubLogImportRunnable command = new ClubLogImportRunnable(history, 2);
                    // A false return from submit ends the import with a message, so it does not
                    // wait on a task that never runs.
                    if (!((ClockHost) support.primary).activity.scopedTasks.submit(command, "clublog-history-download")) {
                        history.endWithMessage("ClubLog history import could not start while BelleTo is stopping.");
                    }
                }
                return;
            }
            default: {
                history.endWithMessage((String) object);
                return;
            }
        }
    }
}
