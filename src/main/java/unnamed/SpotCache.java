package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The spots the hunter sees: POTA and SOTA spots with the band and mode they were fetched for,
 * and the PSK Reporter reports within the chosen time window. Readers lock on lock (or on the
 * cache itself for the reports).
 */
public final class SpotCache {
    public final Object lock = new Object();
    public final ArrayList potaSpots = new ArrayList();
    public final ArrayList sotaSpots = new ArrayList();
    public final ArrayList<SpotMessage> entries = new ArrayList<>();
    public Object band;
    public Object mode;

    /** Drops the reports sent before the last windowMinutes minutes. */
    public void trimToWindow(int windowMinutes) {
        long cutoff = Clock.source.getAsLong() - windowMinutes * 60_000L;
        Iterator<SpotMessage> iterator = entries.iterator();
        while (iterator.hasNext()) {
            SpotMessage report = iterator.next();
            if (report == null || report.timeMillis < cutoff) {
                iterator.remove();
            }
        }
    }
}
