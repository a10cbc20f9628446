package unnamed;

import java.util.Comparator;

/**
 * Orders queued stations. Order 0 ranks them for answering at the given TX slot: priority calls
 * first, then stations active around the slot (a fresh primary window or a recent POTA spot), then
 * the stronger signal, then the one heard last; any other order sorts by callsign alone. Ties fall
 * back to the callsign, so the order is stable across refreshes.
 */
public final class QsoComparator implements Comparator<RadioQso> {
    public final int order;
    public final long slotMillis;

    public QsoComparator(int order, long slotMillis) {
        this.order = order;
        this.slotMillis = slotMillis;
    }

    @Override
    public int compare(RadioQso left, RadioQso right) {
        if (order == 0) {
            int result = Boolean.compare(right.hasPriorityCall, left.hasPriorityCall);
            if (result != 0) return result;
            result = Boolean.compare(right.isRecentlyActive(slotMillis), left.isRecentlyActive(slotMillis));
            if (result != 0) return result;
            result = Double.compare(right.primaryScore, left.primaryScore);
            if (result != 0) return result;
            result = Long.compare(right.lastHeardTime, left.lastHeardTime);
            if (result != 0) return result;
        }
        return left.callsign.compareTo(right.callsign);
    }
}
