package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The stations heard in the decodes, one TrackedStation per normalized call, with the POTA and
 * SOTA spots current for each call. Callers lock the tracker itself around every use (the
 * logbook repository does), so nothing here synchronizes. revision rises on every change a
 * screen should redraw for. The same object is the index of the PSK Reporter spots (the live
 * monitor reads the logbook's tracker as its SpotIndex).
 */
public final class StationTracker extends SpotIndex {
    /** A station not heard for this long is dropped by prune. */
    public static final long STATION_LIFETIME_MS = 60L * 60L * 1000L;

    // Normalized call to TrackedStation, in the order first heard.
    public final LinkedHashMap stations = new LinkedHashMap();
    // Normalized activator call (and alternate call) to the newest spot of that call.
    public final LinkedHashMap potaByCall = new LinkedHashMap();
    public final LinkedHashMap sotaByCall = new LinkedHashMap();
    public final HashSet watchList = new HashSet();
    public final HashSet ignored = new HashSet();
    public final HashSet worked = new HashSet();
    // The window start of the last batch taken per mode, so a batch is never counted twice.
    public final HashMap lastBatchByMode = new HashMap();

    /** A call in the form the maps are keyed by: trimmed, upper case, "" for null. */
    public static String normalize(String call) {
        return call == null ? "" : Callsigns.normalize(call.trim());
    }

    public boolean isIgnored(String call) {
        return ignored.contains(normalize(call));
    }

    public boolean isWorked(String call) {
        return worked.contains(normalize(call));
    }

    public void setWatched(String call, boolean watched) {
        String key = normalize(call);
        if (key.isEmpty()) {
            return;
        }
        if (watched ? watchList.add(key) : watchList.remove(key)) {
            revision++;
        }
    }

    public void setIgnored(String call, boolean ignore) {
        String key = normalize(call);
        if (!key.isEmpty() && (ignore ? ignored.add(key) : ignored.remove(key))) {
            revision++;
        }
    }

    public void markWorked(String call) {
        String key = normalize(call);
        if (!key.isEmpty() && worked.add(key)) {
            revision++;
        }
    }

    /** The tracked station of a call, or null when it has not been heard. */
    public TrackedStation stationFor(String call) {
        return (TrackedStation) stations.get(normalize(call));
    }

    public TrackedStation find(String call) {
        return stationFor(call);
    }

    /**
     * The park or summit reference a call is active at, from its current spots (POTA first), or
     * "" when it is spotted at neither.
     */
    public String referenceFor(String call) {
        String key = normalize(call);
        PotaSpot pota = (PotaSpot) potaByCall.get(key);
        if (pota != null && pota.reference != null && !pota.reference.isEmpty()) {
            return pota.reference;
        }
        SotaSpot sota = (SotaSpot) sotaByCall.get(key);
        if (sota != null) {
            String reference = sota.reference();
            return reference == null ? "" : reference;
        }
        return "";
    }

    /**
     * A batch is taken when it has a mode and decodes and is newer than the last batch taken for
     * its mode; a repeat of the same window is refused.
     */
    public boolean accepts(DecodeBatch batch) {
        if (batch == null || batch.mode == null || batch.decodes == null || batch.decodes.isEmpty()) {
            return false;
        }
        Long last = (Long) lastBatchByMode.get(batch.mode);
        return last == null || batch.time > last;
    }

    /**
     * Records every sender of the batch as heard: new stations are added, known ones get the
     * time, SNR, mode, band and grid of this decode. Runs for refused batches too, so a station
     * heard again in a repeated window still counts as heard now. The window is remembered
     * afterwards, so accepts refuses a second copy of it.
     */
    public TrackerUpdate update(DecodeBatch batch, String myCall, boolean watch) {
        ArrayList added = new ArrayList();
        ArrayList callers = new ArrayList();
        ArrayList watched = new ArrayList();
        if (batch == null || batch.decodes == null) {
            return new TrackerUpdate(revision, added, callers, watched);
        }
        boolean fresh = accepts(batch);
        for (Object item : (List) batch.decodes) {
            Candidate decode = (Candidate) item;
            String key = normalize(decode.callsign);
            if (key.isEmpty()) {
                continue;
            }
            TrackedStation station = (TrackedStation) stations.get(key);
            if (station == null) {
                station = new TrackedStation(key);
                stations.put(key, station);
                refresh(station, key);
                added.add(key);
            }
            station.heard(batch.time, decode.snr, batch.mode, batch.band, decode.grid);
            if (myCall != null && !myCall.isEmpty() && Callsigns.same(myCall, decode.receiver)) {
                station.callingMe = true;
                if (!callers.contains(key)) {
                    callers.add(key);
                }
            }
            if (watch && watchList.contains(key) && !ignored.contains(key) && !worked.contains(key)
                    && !watched.contains(key)) {
                watched.add(key);
            }
        }
        if (fresh) {
            lastBatchByMode.put(batch.mode, batch.time);
        }
        revision++;
        return new TrackerUpdate(revision, added, callers, watched);
    }

    /** Sets a station's spots from the spot maps, under its own call. */
    public void refresh(TrackedStation station, String call) {
        String key = normalize(call);
        station.potaSpot = (PotaSpot) potaByCall.get(key);
        station.sotaSpot = (SotaSpot) sotaByCall.get(key);
    }

    /** Drops the stations last heard more than STATION_LIFETIME_MS before now; returns how many. */
    public int prune(long now) {
        int removed = 0;
        Iterator iterator = stations.values().iterator();
        while (iterator.hasNext()) {
            TrackedStation station = (TrackedStation) iterator.next();
            if (now - station.lastHeard > STATION_LIFETIME_MS) {
                iterator.remove();
                removed++;
            }
        }
        if (removed > 0) {
            revision++;
        }
        return removed;
    }
}
