/*
 * Collects PSK Reporter spots that match one local decode slot, defined by mode, time, offset and
 * window. match grades a spot EXACT, PROBABLE or NONE from the mode label, the time gap and, when
 * a reference frequency exists, band and drift. add records each graded spot's call, keeps the
 * strongest grade per call, and tracks the best SNR. copy rebuilds every field into new
 * collections.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/** Accumulates PSK Reporter information for one local receive cluster. */
public final class SpotMatcher {
    public final String call;
    public final FtMode mode;
    public final long time;
    public final int offset;
    public final long window;
    public final LinkedHashSet<String> calls;
    public final LinkedHashMap<String, MatchConfidence> callModes;
    public int callerCount;
    public Integer bestSnr;
    public String lastCall;
    public String source;

    public SpotMatcher(String call, FtMode mode, long time, int offset, long window) {
        calls = new LinkedHashSet<>();
        callModes = new LinkedHashMap<>();
        lastCall = "";
        source = "";
        this.call = call;
        // A null mode defaults to FT8; a negative window clamps to 0, which turns off the
        // frequency check in match.
        this.mode = mode == null ? FtMode.FT8 : mode;
        this.time = time;
        this.offset = offset;
        this.window = Math.max(0, window);
    }

    /** Rates how well a PSK Reporter spot matches this local decode slot. */

    public final MatchConfidence match(SpotMessage spot) {
        MatchConfidence result = MatchConfidence.NONE;
        if (spot == null) return result;
        String modeName = spot.modeName;
        long spotFrequency = spot.frequencyHz;
        long spotTime = spot.time;
        FtMode currentMode = mode;
        // A spot without a positive time, or naming another mode (case-insensitive), gets NONE; a
        // null or empty mode name is accepted.
        if (spotTime <= 0 || (modeName != null && !modeName.isEmpty()) && !modeName.equalsIgnoreCase(currentMode.label))
            return result;

        long difference = Math.abs(spotTime - time);
        // The tolerance slotMs / 1000 + 2 below treats time as seconds, so 120 allows two minutes.
        if (difference > 120) return result;

        long expectedFrequency = window;
        long frequencyDifference;
        if (expectedFrequency <= 0) {
            frequencyDifference = 0;
        } else {
            // The reference frequency is window + offset: window 14,074,000 with offset 1,500
            // gives 14,075,500.
            frequencyDifference = window + offset;
        }
        if (frequencyDifference <= 0 || spotFrequency <= 0) {
            // With no usable frequency only timing decides: within a slot plus 2 is EXACT,
            // otherwise PROBABLE; a 15,000 ms slot allows a gap of 17.
            return difference <= currentMode.slotMs / 1_000L + 2 ? MatchConfidence.EXACT : MatchConfidence.PROBABLE;
        }

        Band band = Band.fromFrequency(frequencyDifference);
        Band spotBand = Band.fromFrequency(spotFrequency);
        // A null or differing band gives NONE. Otherwise a spot at 14,075,560 against 14,075,500
        // drifts 60 Hz and is EXACT if timely; drift up to 3,000 Hz gives PROBABLE whatever the
        // timing.
        if (band != null && band == spotBand) {
            long drift = Math.abs(spotFrequency - frequencyDifference);
            if (difference <= currentMode.slotMs / 1_000L + 2 && drift <= 100) return MatchConfidence.EXACT;
            if (drift <= 3_000) return MatchConfidence.PROBABLE;
        }
        return result;
    }

    public final SpotMatcher copy() {
        SpotMatcher copy = new SpotMatcher(call, mode, time, offset, window);
        copy.callerCount = callerCount;
        copy.bestSnr = bestSnr;
        copy.lastCall = lastCall;
        copy.source = source;
        copy.calls.addAll(calls);
        copy.callModes.putAll(callModes);
        return copy;
    }

    /** Converts the cluster into its slot key. */

    public final SlotKey3 toRecord() {
        return new SlotKey3(mode, time, offset, window);
    }

    public final void add(SpotMessage spot) {
        var matchLevel = match(spot);
        if (matchLevel != MatchConfidence.NONE) {
            var call = spot.call;
            var snr = spot.snr;

            calls.add(call);
            // A null call goes into calls as null but is keyed as an empty string in callModes.
            var key = call == null ? "" : call;
            var existing = callModes.getOrDefault(key, MatchConfidence.NONE);
            // Keeps the higher ordinal of the stored and new grade, so a later weaker spot never
            // downgrades a call.
            if (existing.ordinal() >= matchLevel.ordinal()) {
                matchLevel = existing;
            }

            callModes.put(key, matchLevel);

            callerCount = calls.size();
            lastCall = call;
            source = "PSK";
            if (snr != null && (bestSnr == null || snr > bestSnr)) {
                bestSnr = snr;
            }
        }

    }
}
