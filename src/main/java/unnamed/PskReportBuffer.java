package unnamed;

import java.util.ArrayList;

/**
 * Recent PSK Reporter reports of our signal, guarded by this object's lock: readers prune and copy
 * {@link #reports} while holding it.
 */
public final class PskReportBuffer {
    /** Reports beyond this count drop the oldest first. */
    private static final int MAX_REPORTS = 2048;

    public final ArrayList<PskReport> reports = new ArrayList<>();

    /**
     * Adds a report, replacing an earlier one from the same receiver at the same time, so a
     * report heard twice is kept once.
     */
    public synchronized void add(PskReport report) {
        if (report == null) return;
        for (int index = 0; index < reports.size(); index++) {
            PskReport old = reports.get(index);
            if (old.receiverCallsign.equals(report.receiverCallsign) && old.timeMillis == report.timeMillis) {
                reports.set(index, report);
                return;
            }
        }
        reports.add(report);
        while (reports.size() > MAX_REPORTS) reports.remove(0);
    }

    /** Drops reports older than retentionMinutes (at least one) before now. */
    public synchronized void prune(int retentionMinutes) {
        final long cutoff = System.currentTimeMillis() - Math.max(1, retentionMinutes) * 60_000L;
        reports.removeIf(report -> report.timeMillis < cutoff);
    }
}
