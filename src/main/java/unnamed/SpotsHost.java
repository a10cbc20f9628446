package unnamed;

import app.belleto.app.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What the spots page reads from the running station, handed on from the activity bridge: the
 * current band, the own transmissions whose PSK reports the page matches, the recent receive
 * windows, the activation spots and the status badges. controller is the page's radio controller,
 * whose task runner the overlay saves go through.
 */
public final class SpotsHost {
    public final MainActivityBridge activity;
    public final RadioOperatingController controller;

    public SpotsHost(MainActivityBridge activity, RadioOperatingController controller) {
        this.activity = activity;
        this.controller = controller;
    }

    public Band getCurrentBand() {
        return activity.getCurrentBand();
    }

    /**
     * The own transmissions the decode tracker still keeps (its TX history), oldest first, as
     * windows of the station's call on the dial frequency now set.
     */
    public List<TransmitWindow> getPendingCalls() {
        MainActivity main = activity.activity;
        ArrayList<TransmitWindow> windows = new ArrayList<>();
        if (main.spots == null) {
            return windows;
        }
        String call = activity.stationCallsign();
        long dialHz = activity.dialFrequencyHz();
        for (Candidate sent : main.spots.copyDecodes()) {
            if (sent != null && sent.mode != null) {
                windows.add(new TransmitWindow(call, sent.mode, sent.timestamp, dialHz, sent.frequencyHz));
            }
        }
        windows.sort((a, b) -> Long.compare(a.slotStartMillis, b.slotStartMillis));
        return windows;
    }

    /** The latest own transmission, null when none is kept. */
    public TransmitWindow getSpotSession() {
        List<TransmitWindow> windows = getPendingCalls();
        return windows.isEmpty() ? null : windows.get(windows.size() - 1);
    }

    /** The receive windows the decode tracker keeps. */
    public List<SpotWindow> getRecentSpots() {
        MainActivity main = activity.activity;
        return main.spots == null ? Collections.emptyList() : main.spots.copyRecords();
    }

    /** The status badges of a call at now, on the band and mode now set. */
    public QsoStatusFormatter getStatusFormatter(long now) {
        MainActivity main = activity.activity;
        PotaCatalogStore parks = main.parkCatalogs == null ? null : (PotaCatalogStore) main.parkCatalogs.first;
        CatalogStateHolder catalogState = main.catalogRefresher == null ? null : (CatalogStateHolder) main.catalogRefresher.store;
        return new QsoStatusFormatter(main.queue, main.qsoSession.callsign(), getCurrentBand(), activity.getCurrentMode(),
                main.receiveHistory, parks, catalogState, activity.getCapabilities(), now);
    }

    /** The activation spots of every program that are active at now. */
    public List<Spot> collectMatchingActivations(long now) {
        ArrayList<Spot> spots = new ArrayList<>();
        QsoSyncManager source = (QsoSyncManager) activity.activity.activations.source;
        if (source == null) {
            return spots;
        }
        synchronized (source.lock) {
            for (ProgramId program : (Set<ProgramId>) ((LinkedHashMap) source.programStates).keySet()) {
                spots.addAll(source.activeFor(program, now));
            }
        }
        return spots;
    }

    /**
     * The activation spots of every program that match the station now: active, in the current
     * mode and inside the band (QsoSyncManager.collectPendingSpots).
     */
    public List<Spot> collectMatchingSpots(long now) {
        ArrayList<Spot> spots = new ArrayList<>();
        QsoSyncManager source = (QsoSyncManager) activity.activity.activations.source;
        if (source == null) {
            return spots;
        }
        ArrayList<ProgramId> programs;
        synchronized (source.lock) {
            programs = new ArrayList<>(((LinkedHashMap<ProgramId, ?>) source.programStates).keySet());
        }
        for (ProgramId program : programs) {
            spots.addAll(source.collectPendingSpots(program, now));
        }
        return spots;
    }

    /** The spots board at now around position, from the kept PSK reports and the activation spots. */
    public BandEvidence summarize(long now, GeoPoint position) {
        MessageLog log = (MessageLog) activity.activity.logbook.settings;
        ArrayList<SpotMessage> reports;
        synchronized (log) {
            log.pruneOlderThan(activity.getPskWindowMinutes());
            reports = new ArrayList<>(log.items);
        }
        return buildSpotSummary(reports, collectMatchingActivations(now), collectMatchingSpots(now), now, position,
                activity.getCapabilities(), getSpotSession(), getStatusFormatter(now), getRecentSpots(),
                activity.activity.catalog.registry);
    }

    /**
     * The spots board of the spots page at now. The PSK Reporter receivers are those whose reports
     * match the latest own transmission (every kept report when there is none), one map marker per
     * receiver with a usable locator, its distance from position and whether it was also decoded
     * here (a two-way path). The POTA, SOTA and WWFF counts are the activators of the spots that
     * match the station's band and mode (matching), each such spot marked where the catalogues
     * (the status's parks and summits, the activation catalogs' WWFF directory) place it; active
     * counts every active activation spot.
     */
    public static BandEvidence buildSpotSummary(ArrayList<SpotMessage> reports, List active,
            List matching, long now, GeoPoint position, MeasurementSystem units, TransmitWindow current,
            QsoStatusFormatter status, List recent, IgnoreMap catalogs) {
        HashSet<String> heardHere = new HashSet<>();
        if (recent != null) {
            for (Object window : recent) {
                for (Candidate decode : ((SpotWindow) window).decodes) {
                    if (decode != null && decode.callsign != null) {
                        heardHere.add(decode.callsign.trim().toUpperCase(Locale.US));
                    }
                }
            }
        }
        // The newest report of each receiver.
        LinkedHashMap<String, SpotMessage> byReceiver = new LinkedHashMap<>();
        for (SpotMessage report : reports) {
            if (report == null || current != null && current.match(report) == MatchConfidence.NONE) {
                continue;
            }
            String receiver = report.callsign.trim().toUpperCase(Locale.US);
            SpotMessage kept = byReceiver.get(receiver);
            if (kept == null || report.timeMillis >= kept.timeMillis) {
                byReceiver.put(receiver, report);
            }
        }
        ArrayList<Spot2> items = new ArrayList<>();
        for (Map.Entry<String, SpotMessage> entry : byReceiver.entrySet()) {
            SpotMessage report = entry.getValue();
            GeoPoint location = report.reportedLocation != null ? report.reportedLocation : report.gridLocation;
            if (location == null) {
                continue;
            }
            String receiver = entry.getKey();
            String distance = position == null || units == null ? ""
                    : units.formatDistance(OperatorUtils.greatCircleDistance(position, location));
            long ageMinutes = Math.max(0L, now - report.timeMillis) / 60000L;
            items.add(new Spot2(1, "psk:" + receiver, receiver, "", report.grid, "",
                    status == null ? "" : status.describeStatus(receiver), "", report.note,
                    "Heard " + report.sender, heardHere.contains(receiver) ? "Two-way" : "One-way",
                    location.latitude, location.longitude, report.expiresMillis < now, ageMinutes + " min",
                    report.snr == null ? "" : report.snr + " dB", report.frequencyText(), report.mode, "",
                    distance, true));
        }
        LinkedHashSet<String> pota = new LinkedHashSet<>();
        LinkedHashSet<String> sota = new LinkedHashSet<>();
        LinkedHashSet<String> wwff = new LinkedHashSet<>();
        if (matching != null) {
            for (Object item : matching) {
                Spot spot = (Spot) item;
                if (spot == null || spot.callsign == null) {
                    continue;
                }
                Spot2 marker = spotMarker(spot, status, catalogs, position, units, now);
                if (marker != null) {
                    items.add(marker);
                }
                if (ProgramId.POTA.equals(spot.program)) {
                    pota.add(spot.callsign);
                } else if (ProgramId.SOTA.equals(spot.program)) {
                    sota.add(spot.callsign);
                } else if (ProgramId.WWFF.equals(spot.program)) {
                    wwff.add(spot.callsign);
                }
            }
        }
        int activeCount = active == null ? 0 : active.size();
        ArrayList<String> parts = new ArrayList<>();
        if (!byReceiver.isEmpty()) parts.add(byReceiver.size() + " PSK receivers");
        if (!pota.isEmpty()) parts.add(pota.size() + " POTA");
        if (!sota.isEmpty()) parts.add(sota.size() + " SOTA");
        if (!wwff.isEmpty()) parts.add(wwff.size() + " WWFF");
        if (activeCount > 0) parts.add(activeCount + " active activation spots");
        return new BandEvidence(String.join(" \u00b7 ", parts), byReceiver.size(), items,
                new ArrayList<>(byReceiver.keySet()), new ArrayList<>(pota),
                new ArrayList<>(sota), new ArrayList<>(wwff));
    }

    /**
     * A spot's map marker at its park (POTA) or summit (SOTA), as the status's catalogues place its
     * reference, or at its WWFF reference as the activation catalogs' directory places it; null
     * when they do not (the spots keep no position).
     */
    public static Spot2 spotMarker(Spot spot, QsoStatusFormatter status, IgnoreMap catalogs, GeoPoint position,
            MeasurementSystem units, long now) {
        if (status == null || spot.tags.isEmpty()) {
            return null;
        }
        String reference = spot.tags.get(0);
        GeoPoint location;
        String name;
        int kind;
        if (ProgramId.POTA.equals(spot.program) && status.clock != null) {
            ParkEntry park = status.clock.findPark(reference);
            if (park == null || !park.isValid()) {
                return null;
            }
            location = new GeoPoint(park.latitude, park.longitude);
            name = park.name;
            kind = 2;
        } else if (ProgramId.SOTA.equals(spot.program) && status.settings != null) {
            SpotRecord6 summit = status.settings.findEntry(reference);
            if (summit == null) {
                return null;
            }
            location = new GeoPoint(summit.latitude, summit.longitude);
            name = summit.name;
            kind = 3;
        } else if (ProgramId.WWFF.equals(spot.program)) {
            // The directory's search lists the exact reference first.
            List found = ((CatalogAdapter) catalogs.entries.get(ProgramId.WWFF)).search(reference, now);
            ActivityEntry park = found.isEmpty() ? null : ((LocatedEntry) found.get(0)).activity;
            if (park == null || !reference.equals(park.reference)) {
                return null;
            }
            location = new GeoPoint(park.latitude, park.longitude);
            name = park.label;
            kind = 4;
        } else {
            return null;
        }
        String distance = position == null || units == null ? ""
                : units.formatDistance(OperatorUtils.greatCircleDistance(position, location));
        String frequency = spot.frequencyHz <= 0L ? "" : String.format(Locale.US, "%.3f MHz", spot.frequencyHz / 1e6);
        return new Spot2(kind, spot.program.id + ":" + spot.callsign + ":" + reference, spot.callsign, reference, name, "",
                status.describeStatus(spot.callsign), "", spot.note, "", "", location.latitude, location.longitude, false,
                Math.max(0L, now - spot.startTime) / 60000L + " min", "", frequency, spot.mode, "", distance, false);
    }
}
