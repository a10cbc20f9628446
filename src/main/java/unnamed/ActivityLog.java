package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of log entries as of one time. The logbook keeps its QSO log in one (add for a QSO just
 * imported, refresh with the reloaded log view); a contact snapshot carries the recent contacts and
 * their call history; the band log holds the bands worked. Readers and writers of the lists hold
 * this object's monitor.
 */
public final class ActivityLog {
    public final long time;
    public final ArrayList entries;
    public final ArrayList history;
    /** Lines noted on the log's course (an operator skip, say), in the order they were noted. */
    public final ArrayList<String> notes = new ArrayList<>();

    public ActivityLog() {
        this(0L, new ArrayList<>(), new ArrayList<>());
    }

    public ActivityLog(long time, ArrayList entries, ArrayList history) {
        this.time = time;
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.history = history == null ? new ArrayList<>() : history;
    }

    /** A QSO that joins the log; one already held is not added twice. */
    public synchronized void add(QsoRecord2 qso) {
        if (qso != null && !entries.contains(qso)) {
            entries.add(qso);
        }
    }

    /** The log becomes the given QSOs, in their order. */
    public synchronized void refresh(List<QsoRecord2> qsos) {
        entries.clear();
        if (qsos != null) {
            entries.addAll(qsos);
        }
    }

    /** A line noted on the log; the QSO lists are left as they are. */
    public synchronized void append(String note) {
        notes.add(note);
    }
}
