/*
 * Keeps operator overrides for the hunter queue: per-callsign snoozes, per-activity hides that
 * last until a given time, and forced callsigns that bypass both. snooze and hideActivity remove
 * any force on the callsign and remember it as the last skipped one, which restoreLastSkipped
 * turns into a force. suppressed and status prune expired entries before checking. encode and
 * decode store the state as versioned, tab-separated text with Base64 fields, and every instance
 * method is synchronized on the object.
 */
package app.belleto.app;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Operator queue controls: timed snoozes, hidden activities and forced callsigns. */
final class HunterQueueControl {
    private final Map<String, Long> snoozedUntil = new HashMap<>();
    private final Map<String, Long> hiddenActivityUntil = new HashMap<>();
    private final Set<String> forcedCallsigns = new HashSet<>();
    /**
     * Normalized callsign of the most recent snooze or hide; empty until one happens.
     */
    private String lastSkippedCallsign = "";

    synchronized void snooze(String callsign, long untilMillis) {
        String call = call(callsign);
        if (call.isEmpty()) return;
        // Negative times are clamped to zero, which prune then removes as expired.
        snoozedUntil.put(call, Math.max(0L, untilMillis));
        lastSkippedCallsign = call;
        forcedCallsigns.remove(call);
    }

    /**
     * The hide applies to the activity key, so every station spotted at the same POTA park and
     * location, or the same SOTA summit, is hidden, not just this callsign.
     */
    synchronized void hideActivity(StationRecord record, long untilMillis) {
        String key = activityKey(record);
        if (key.isEmpty()) return;
        hiddenActivityUntil.put(key, Math.max(0L, untilMillis));
        lastSkippedCallsign = call(record.callsign);
        forcedCallsigns.remove(lastSkippedCallsign);
    }

    /**
     * A forced callsign loses its snooze but not any activity hide; suppressed ignores hides
     * anyway while the force stands.
     */
    synchronized void force(String callsign) {
        String call = call(callsign);
        if (call.isEmpty()) return;
        forcedCallsigns.add(call);
        snoozedUntil.remove(call);
    }

    /**
     * Does not clear lastSkippedCallsign, so repeated calls return the same callsign; returns
     * empty when nothing was skipped.
     */
    synchronized String restoreLastSkipped() {
        String call = lastSkippedCallsign;
        if (!call.isEmpty()) {
            snoozedUntil.remove(call);
            forcedCallsigns.add(call);
        }
        return call;
    }

    synchronized boolean forced(String callsign) {
        return forcedCallsigns.contains(call(callsign));
    }

    /**
     * Force is checked before pruning and wins over both snooze and hide. Expiry checks are
     * strict, so a snooze ending exactly at nowMillis no longer suppresses.
     */
    synchronized boolean suppressed(StationRecord record, long nowMillis) {
        if (record == null || forced(record.callsign)) return false;
        prune(nowMillis);
        Long snoozed = snoozedUntil.get(call(record.callsign));
        if (snoozed != null && snoozed > nowMillis) return true;
        Long hidden = hiddenActivityUntil.get(activityKey(record));
        return hidden != null && hidden > nowMillis;
    }

    synchronized String status(StationRecord record, long nowMillis) {
        if (record == null) return "";
        if (forced(record.callsign)) return "Operator override";
        prune(nowMillis);
        Long snoozed = snoozedUntil.get(call(record.callsign));
        if (snoozed != null && snoozed > nowMillis) {
            // Remaining time rounded up to whole minutes.
            long minutes = Math.max(1L,
                    (snoozed - nowMillis + 60_000L - 1L)
                            / 60_000L);
            // With 61 seconds left, (61,000 + 59,999) / 60,000 = 2 gives "Snoozed 2m"; exactly 60
            // seconds left gives 1.
            return "Snoozed " + minutes + "m";
        }
        Long hidden = hiddenActivityUntil.get(activityKey(record));
        if (hidden != null && hidden > nowMillis) {
            return "Activity hidden today";
        }
        return "";
    }

    /**
     * The layout is a "V1" line followed by L, F, S and H lines with tab-separated fields.
     * Callsigns and keys are Base64url without padding so separators inside them cannot break the
     * layout, and S and H lines carry the expiry millis in decimal.
     */
    synchronized String encode() {
        StringBuilder text = new StringBuilder("V1\n");
        if (!lastSkippedCallsign.isEmpty()) {
            text.append("L\t").append(encoded(lastSkippedCallsign))
                    .append('\n');
        }
        for (String call : forcedCallsigns) {
            text.append("F\t").append(encoded(call)).append('\n');
        }
        for (Map.Entry<String, Long> entry : snoozedUntil.entrySet()) {
            text.append("S\t").append(encoded(entry.getKey()))
                    .append('\t').append(entry.getValue()).append('\n');
        }
        for (Map.Entry<String, Long> entry : hiddenActivityUntil.entrySet()) {
            text.append("H\t").append(encoded(entry.getKey()))
                    .append('\t').append(entry.getValue()).append('\n');
        }
        return text.toString();
    }

    /**
     * Returns an empty instance for blank text or a first line that is not exactly "V1". Unknown
     * tags and lines with fewer than two fields are skipped, S and H lines need exactly three
     * fields, and entries already expired at nowMillis are dropped.
     */
    static HunterQueueControl decode(String text, long nowMillis) {
        HunterQueueControl result = new HunterQueueControl();
        if (text == null || text.trim().isEmpty()) return result;
        try {
            String[] lines = text.split("\\n");
            if (lines.length == 0 || !"V1".equals(lines[0])) return result;
            for (int index = 1; index < lines.length; index++) {
                String[] fields = lines[index].split("\\t", -1);
                if (fields.length < 2) continue;
                String value = decoded(fields[1]);
                if ("L".equals(fields[0])) {
                    result.lastSkippedCallsign = call(value);
                } else if ("F".equals(fields[0])) {
                    result.forcedCallsigns.add(call(value));
                } else if ("S".equals(fields[0])
                        || "H".equals(fields[0])) {
                    if (fields.length != 3) continue;
                    long until = Long.parseLong(fields[2]);
                    if (until > nowMillis) {
                        ("S".equals(fields[0])
                                ? result.snoozedUntil
                                : result.hiddenActivityUntil)
                                .put(value, until);
                    }
                }
            }
        } catch (Exception ignored) {
            // Any parse error, such as bad Base64 or a non-numeric time, discards everything read
            // so far instead of keeping a partial state.
            return new HunterQueueControl();
        }
        return result;
    }

    /**
     * Removes entries whose expiry is at or before nowMillis, matching the strict checks in
     * suppressed and status.
     */
    private synchronized void prune(long nowMillis) {
        snoozedUntil.entrySet().removeIf(
                entry -> entry.getValue() <= nowMillis);
        hiddenActivityUntil.entrySet().removeIf(
                entry -> entry.getValue() <= nowMillis);
    }

    private static String encoded(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decoded(String value) {
        return new String(Base64.getUrlDecoder().decode(value),
                StandardCharsets.UTF_8);
    }

    /**
     * POTA takes precedence over SOTA. The spots are used as present on the record without
     * checking whether they are still active, and an empty key means the record cannot be hidden.
     */
    private static String activityKey(StationRecord record) {
        if (record == null) return "";
        if (record.activePotaSpot != null
                && !record.activePotaSpot.reference.isEmpty()) {
            return "POTA|" + record.activePotaSpot.reference + "|"
                    + record.activePotaSpot.location;
        }
        if (record.activeSotaSpot != null
                && !record.activeSotaSpot.reference().isEmpty()) {
            return "SOTA|" + record.activeSotaSpot.reference();
        }
        return "";
    }

    private static String call(String value) {
        return value == null
                ? ""
                : value.trim().toUpperCase(Locale.US);
    }
}
