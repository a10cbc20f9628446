/*
 * Runs the panel's blocked-details fetch and packages its result, together with the source,
 * position, view and flags given at construction, into a ReviewHistoryUpdater posted through the
 * panel's task runner.
 */
package unnamed;

import android.widget.TextView;

import java.util.List;

/**
 * Fetches blocked details and always posts the result (a ReviewHistoryUpdater) back through the logger, even on
 * failure.
 */
public final class BlockedDetailsTask implements Runnable {
    public final ClubLogPanel host;
    public final Object source;
    public final int position;
    public final TextView view;
    public final int flags;

    public BlockedDetailsTask(ClubLogPanel host, Object source, int position, TextView view, int flags) {
        this.host = host;
        this.source = source;
        this.position = position;
        this.view = view;
        this.flags = flags;
    }

    @Override
    public final void run() {
        ClubLogPanel details = host;
        // The same task runner logs a failed fetch and then receives the posted updater.
        ClockHost logger = details.taskRunner;
        List<?> result;
        try {
            result = details.clubLog.blockedDetails();
        } catch (RuntimeException | LinkageError err) {
            result = null;
            logger.log("CLUBLOG|event=BLOCKED_DETAILS_FAILED|error=".concat(err.getClass().getSimpleName()));
        }
        logger.post(new ReviewHistoryUpdater(details, source, position, view, (List) result, flags));
    }
}
