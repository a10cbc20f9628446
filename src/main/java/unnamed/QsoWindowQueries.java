package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The logbook's reads of the recent operating window, for the startup load (LogbookManager's
 * loadQsoRange and loadEvents): the QSOs and the QSO transaction events of the two hours before a
 * given time, the span the pending-QSO rebuild also reads.
 */
public final class QsoWindowQueries {
    private static final long WINDOW_MS = 7_200_000L;

    public final OperatorDao dao;

    public QsoWindowQueries(OperatorDao dao) {
        this.dao = dao;
    }

    /** Two hours before nowMs, floored at 0. */
    public static long windowStart(long nowMs) {
        return Math.max(0L, nowMs - WINDOW_MS);
    }

    /** The QSOs that started in the window up to and including nowMs, oldest first, in the result's qsos. */
    public AppLogger queryInBounds(long nowMs) {
        AppLogger result = new AppLogger();
        for (StoredQso row : (List<StoredQso>) dao.qsosBetween(windowStart(nowMs), nowMs + 1L)) {
            result.qsos.add(row.toRecord());
        }
        return result;
    }

    /**
     * The events of the QSO transactions updated in the window, ordered by time (the query's
     * order), oldest first.
     */
    public EventList loadSince(long nowMs) {
        List rows = (List) DatabaseExecutor.run(dao.db, true, false, new DatabaseJob(0, windowStart(nowMs)));
        ArrayList ids = new ArrayList<>();
        for (QsoRow row : (List<QsoRow>) rows) {
            ids.add(row.id);
        }
        EventList events = new EventList(Math.max(6, ids.size()));
        if (!ids.isEmpty()) {
            events.addAll(dao.findQsoEvents(ids));
        }
        return events;
    }
}
