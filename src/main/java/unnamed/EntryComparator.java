package unnamed;

import java.io.File;
import java.util.Comparator;

/**
 * The orderings the lists and queues sort by, picked by mode:
 * 0 strings in natural order; 2 and 10 log entries oldest first; 4 log files newest first;
 * 7 queued decode tasks by stage, priority and submission; 9 and 11 log entries newest first;
 * 13 activations newest first; 16 heard stations by latest activity, newest first.
 */
public final class EntryComparator implements Comparator {
    public final int mode;

    public EntryComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object o, Object o2) {
        switch (mode) {
            case 0:
                return ((String) o).compareTo((String) o2);
            case 2:
            case 10:
                return Long.compare(entryTime(o), entryTime(o2));
            case 4: {
                File file = (File) o;
                File file2 = (File) o2;
                // Newest timestamp first, then the higher backup number, then the name.
                int byTime = Long.compare(LogFileNames.parseTimestamp(file2), LogFileNames.parseTimestamp(file));
                if (byTime != 0) return byTime;
                int byBackup = Long.compare(LogFileNames.parseBackupNumber(file2), LogFileNames.parseBackupNumber(file));
                return byBackup != 0 ? byBackup : file.getName().compareTo(file2.getName());
            }
            case 7:
                return ((PrioritizedTask) o).compareWith((PrioritizedTask) o2);
            case 9:
            case 11:
                return Long.compare(entryTime(o2), entryTime(o));
            case 13:
                return Long.compare(((Activation) o2).startedAtMillis, ((Activation) o).startedAtMillis);
            case 16:
                return Long.compare(StationUtils.latestActivityMillis((RadioQso) o2),
                        StationUtils.latestActivityMillis((RadioQso) o));
            default:
                throw new IllegalStateException("Unknown entry order " + mode);
        }
    }

    /** When a log entry happened: a stored QSO's end, or a live QSO's start. */
    public static long entryTime(Object entry) {
        if (entry instanceof QsoRecord2) {
            return ((QsoRecord2) entry).endMillis;
        }
        return ((QsoRecord) entry).startedMillis;
    }
}
