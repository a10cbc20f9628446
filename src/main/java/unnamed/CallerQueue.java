package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The fox caller queue: the stations calling us, by call (trimmed, upper case), each with the
 * mode, slot, frequency and SNR it called with and when it was queued. A station whose
 * unfinished exchange the hunter leaves to the operator moves from the queue to the review list.
 * Callers may lock the queue around a read of stations; every method locks it itself.
 */
public class CallerQueue {
    public final LinkedHashMap<String, StationEntry> stations = new LinkedHashMap<>();
    public final LinkedHashMap<String, StationEntry> review = new LinkedHashMap<>();

    private static String key(String call) {
        return call == null ? "" : call.trim().toUpperCase(Locale.US);
    }

    /** Queues a caller; a station already queued under the call is replaced by the newer call. */
    public synchronized void add(StationEntry station) {
        stations.put(key(station.callsign), station);
    }

    /** The queued station of a call, or null when it is not in the queue. */
    public synchronized StationEntry stationFor(String call) {
        return stations.get(key(call));
    }

    /** The other queued callers besides currentCall, earliest queued first. */
    public synchronized List<StationEntry> callersFor(String currentCall) {
        String current = key(currentCall);
        ArrayList<StationEntry> callers = new ArrayList<>();
        for (StationEntry station : stations.values()) {
            if (!key(station.callsign).equals(current)) {
                callers.add(station);
            }
        }
        callers.sort(Comparator.comparingLong(station -> station.queuedAt));
        return callers;
    }

    /**
     * Leaves a station's suspended exchange to the operator: the station queued under its call in
     * the given mode moves to the review list and is returned. Null when nothing changes: the call
     * is our own, or no station of that call and mode is queued.
     */
    public synchronized StationEntry suspendForReview(String ownCallsign, FtMode mode, StationEntry station) {
        String call = key(station.callsign);
        if (call.isEmpty() || call.equals(key(ownCallsign))) {
            return null;
        }
        StationEntry queued = stations.get(call);
        if (queued == null || queued.mode != mode) {
            return null;
        }
        stations.remove(call);
        review.put(call, queued);
        return queued;
    }
}
