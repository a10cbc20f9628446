/*
 * Static helpers for TX opportunity diagnostics and region data. They normalize strings and build
 * summary and event text from counters and opportunity fields. They load region points and
 * polygons from a raw resource with one JSON array per line. flushDiagnostics drains the recent
 * results of a RetryScheduler into a scheduler task and keeps the dropped and available counters
 * on that RetryScheduler in step. Every read or write of RetryScheduler counters is done while
 * synchronized on it.
 */
package unnamed;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class TxFormatter {

    public static String normalize(String value) {
        // Locale.US keeps upper-casing the same on every device locale. For example, " k1abc "
        // becomes "K1ABC".
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    public static String describeSummary(RetryScheduler std, long observerGaps) {
        StringBuilder builder = new StringBuilder("TX opportunity evidence: lost=");
        long lost;
        // Each counter is read under its own lock, so the three values can come from different
        // moments.
        synchronized (std) {
            lost = std.droppedCount;
        }
        builder.append(lost);
        CodeUtils.appendLong(builder, ", observerGaps=", observerGaps, ", pendingRecords=");
        int pending;
        synchronized (std) {
            pending = std.recentResults.size();
        }
        StringBuilder tail = builder.append(pending).append(", queued/unconfirmed=");
        long queued;
        synchronized (std) {
            queued = std.available;
        }
        return RadioUtil.appendLong(tail, queued, ", delivery=callback-only (not durable acknowledgment)");
    }

    public static String describeEvent(TxOpportunity std) {
        // The labels differ from the field names: source comes from kind, mode from source, slot
        // from minTime and generation from maxTime.
        return "TX_OPPORTUNITY|scope=bounded-observer|source=" + std.opportunity.kind + "|mode=" + std.opportunity.source + "|slot=" + std.opportunity.minTime + "|generation=" + std.opportunity.maxTime + "|transaction=" + std.opportunity.transactionId + "|outcome=" + std.outcome + "|attempts=" + std.attempts + "|attemptOverflow=" + std.attemptOverflow + "|coverage=" + std.coverage + "|observationGap=" + std.observationGap + "|version=" + std.version;
    }

    public static void loadPoints(Resources resources, int resourceId, Set wantedIds, LinkedHashMap regions) throws IOException, JSONException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resources.openRawResource(resourceId), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is a JSON array starting with the quoted id; skip unwanted ids before parsing.
                int idEnd = line.indexOf(34, 2);
                if (idEnd < 0 || !wantedIds.contains(line.substring(2, idEnd))) continue;
                JSONArray row = new JSONArray(line);
                String id = row.getString(0);
                // A four-element row is [id, name, lat, lon]. Any other row is read as [id, name,
                // rings].
                if (row.length() == 4) {
                    String name = row.getString(1);
                    double lat = row.getDouble(2);
                    double lon = row.getDouble(3);
                    // Latitude is limited to ±85, not ±90. A bad point throws and aborts the rest
                    // of the load, but entries already put into regions stay there.
                    if (!Double.isFinite(lat) || !Double.isFinite(lon) || lat < -85.0 || lat > 85.0 || lon < -180.0 || lon > 180.0) {
                        throw new IllegalArgumentException("Invalid point coordinates");
                    }
                    // A point is stored as a degenerate area whose minimum and maximum coincide.
                    GeoArea geoArea = new GeoArea(id, lat, lat, lon, lon, Collections.emptyList(), true);
                    regions.put(id, new RegionEntry(name, geoArea));
                    continue;
                }
                JSONArray rings = row.getJSONArray(2);
                ArrayList ringList = new ArrayList();
                for (int ringIndex = 0; ringIndex < rings.length(); ++ringIndex) {
                    int pointIndex;
                    JSONArray ring = rings.getJSONArray(ringIndex);
                    // Each ring's [a, b] pairs are flattened in order, so three points give an
                    // array of length 6.
                    double[] coords = new double[ring.length() * 2];
                    for (pointIndex = 0; pointIndex < ring.length(); ++pointIndex) {
                        JSONArray point = ring.getJSONArray(pointIndex);
                        coords[pointIndex * 2] = point.getDouble(0);
                        coords[pointIndex * 2 + 1] = point.getDouble(1);
                    }
                    ringList.add(coords);
                }
                String name = row.getString(1);
                GeoArea geoArea = GeoArea.fromRings(id, ringList);
                // A repeated id replaces the earlier value but keeps its original position in the
                // LinkedHashMap.
                regions.put(id, new RegionEntry(name, geoArea));
            }
        }
    }

    public static void flushDiagnostics(RetryScheduler std, MainActivityTask2 mainActivityTask2, DispatchingConsumer consumer) {
        boolean submitted;
        ArrayList<TxOpportunity> accepted = new ArrayList<>();
        ArrayList<TxOpportunity> pending;
        synchronized (std) {
            // The snapshot and clear happen under one lock, so results added afterwards wait for
            // the next flush.
            pending = new ArrayList<>(std.recentResults);
            std.recentResults.clear();
        }
        for (TxOpportunity opportunity : pending) {
            try {
                accepted.add(opportunity);
            } catch (RuntimeException | LinkageError e) {
                synchronized (std) {
                    std.droppedCount += 1L;
                }
            }
        }
        long lost;
        synchronized (std) {
            lost = std.droppedCount;
            // lost is the full droppedCount, not a difference, and is reported only when it
            // exceeds lastKnown. For example, lastKnown 5 with droppedCount 5 gives 0, while
            // droppedCount 7 gives 7.
            if (lost <= std.lastKnown) {
                lost = 0L;
            }
        }
        if (accepted.isEmpty() && lost == 0L) {
            return;
        }
        int notifySize = accepted.size();
        synchronized (std) {
            // available grows by the batch size before submission is tried.
            std.available += (long) Math.max(0, notifySize);
            submitted = false;
        }
        try {
            TaskRunnable6 task = new TaskRunnable6(std, accepted, consumer, lost, 16);
            // submit's return value decides success. An exception leaves submitted false.
            submitted = mainActivityTask2.activity.scheduler.submit(task, "tx-opportunity-diagnostics");
        } catch (RuntimeException | LinkageError ignored) {
            // submission failure is handled below as a lost batch
        }
        if (!submitted) {
            // A batch that could not be submitted is passed to std.release by size and added to
            // droppedCount.
            std.release(accepted.size());
            notifySize = accepted.size();
            synchronized (std) {
                std.droppedCount += (long) Math.max(0, notifySize);
            }
        }
    }

    public static String recordKey(Candidate std) {
        // A null candidate yields "", so every null maps to the same key.
        if (std == null) {
            return "";
        }
        // note and text are normalized, so values that differ only in case or surrounding
        // whitespace give the same key.
        return std.qso + "|" + std.timestamp + "|" + std.retries + "|" + TxFormatter.normalize(std.note) + "|" + TxFormatter.normalize(std.text);
    }
}
