/*
 * Chooses which recent PSK Reporter spot to show for a station and turns it into display text.
 * findMatch filters spots by mode, age and band. It prefers a spot carrying the station's own call
 * over one from its grid and wraps the winner with a status code. describeTarget picks a headline
 * from the status and uses describeSpot for the spot details. normalizeCall and baseCall let
 * portable forms of a call compare equal.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Locale;

public final class SpotMatch {
    /**
     * Codes set in this file: 1 for a call match or slot match, 2 for a same-grid match, 4 for no
     * match with a grid set, 5 for no match without one; describeTarget also has a distance
     * branch.
     */
    public final int status;
    public final SpotMessage spot;
    public final double distanceMiles;
    public final int windowMinutes;
    // Set for a takeoff match: the transmit slot a PSK Reporter report was matched to, and how
    // sure the match is.
    public final TransmitWindow window;
    public final MatchConfidence confidence;

    public SpotMatch(int status, SpotMessage spot, double distanceMiles, int windowMinutes) {
        // A status of 0 is stored as 4, the same code as no match with a known grid.
        if (status == 0)
            status = 4;
        this.status = status;
        this.spot = spot;
        this.distanceMiles = distanceMiles;
        // windowMinutes is at least 1, so the no-report text never reads last 0m.
        this.windowMinutes = Math.max(1, windowMinutes);
        this.window = null;
        this.confidence = MatchConfidence.NONE;
    }

    /** A report matched to one of this station's transmit slots. */
    public SpotMatch(TransmitWindow window, SpotMessage spot, MatchConfidence confidence) {
        // A slot match is a direct match of the report to this station's own transmission.
        this.status = 1;
        this.spot = spot;
        this.distanceMiles = Double.NaN;
        this.windowMinutes = 1;
        this.window = window;
        this.confidence = confidence == null ? MatchConfidence.NONE : confidence;
    }

    public static SpotMatch findMatch(String localCall, String localGrid, FtMode ftMode, long activityFrequencyHz,
                                      long nowMillis, int maxAgeMinutes, ArrayList<SpotMessage> spots) {
        String call = normalizeCall(localCall);
        String grid = normalizeCall(localGrid);
        // Spot times are compared in seconds. With nowMillis 1,000,000,000 and maxAgeMinutes 10,
        // now is 1,000,000, and only spots stamped 999,400 through 1,000,000 are kept.
        long now = nowMillis / 1000L;
        long oldestAllowed = now - Math.max(1, maxAgeMinutes) * 60L;
        SpotMessage directCallMatch = null;
        SpotMessage sameGridMatch = null;
        for (SpotMessage spot : spots) {
            if (spot == null)
                continue;
            long spotEpochSeconds = spot.epochSeconds;
            long spotFrequencyHz = spot.frequencyHz;
            if (ftMode == null || !ftMode.label.equalsIgnoreCase(spot.mode))
                continue;
            if (spotEpochSeconds < oldestAllowed || spotEpochSeconds > now)
                continue;
            // The band check runs only when both frequencies are known. When it runs, an activity
            // frequency that fits no band rejects every spot.
            if (activityFrequencyHz > 0L && spotFrequencyHz > 0L) {
                Band activityBand = Band.fromFrequencyHz(activityFrequencyHz);
                Band spotBand = Band.fromFrequencyHz(spotFrequencyHz);
                if (activityBand == null || activityBand != spotBand)
                    continue;
            }
            // A call match beats any grid match and is never counted as a grid match. Within each
            // kind the newest spot wins, and a tie keeps the one earlier in the list.
            if (!call.isEmpty() && isCallEqual(call, spot.call)) {
                if (directCallMatch == null || spotEpochSeconds > directCallMatch.epochSeconds)
                    directCallMatch = spot;
                continue;
            }
            if (!grid.isEmpty() && grid.equals(normalizeCall(spot.grid))) {
                if (sameGridMatch == null || spotEpochSeconds > sameGridMatch.epochSeconds)
                    sameGridMatch = spot;
            }
        }
        if (directCallMatch != null)
            return new SpotMatch(1, directCallMatch, 0.0, maxAgeMinutes);
        if (sameGridMatch != null)
            return new SpotMatch(2, sameGridMatch, Double.NaN, maxAgeMinutes);
        // With nothing matched, an empty local grid gives status 5 and a set grid gives 4.
        return new SpotMatch(grid.isEmpty() ? 5 : 4, null, Double.NaN, maxAgeMinutes);
    }

    public final String describeTarget(long nowMillis, MeasurementSystem measurementSystem) {
        switch (CodeUtils.zeroBasedIndex(status)) {
            case 0:
                return "DIRECT RX \u00b7 " + describeSpot(nowMillis, false);
            case 1:
                return "SAME GRID \u00b7 " + describeSpot(nowMillis, true);
            case 2:
                // 32.18688 is 20 miles in kilometres, using the same factor that converts
                // distanceMiles, so formatDistance is given kilometres in both places.
                return "WITHIN " + measurementSystem.formatDistance(32.18688).toUpperCase(Locale.US)
                        + " \u00b7 " + describeSpot(nowMillis, false)
                        + " \u00b7 " + measurementSystem.formatDistance(distanceMiles * 1.609344) + " from target";
            case 4:
                return "TARGET LOCATION UNKNOWN \u00b7 no direct PSK report";
            default:
                // e.g. windowMinutes 15 gives NO LOCAL REPORT · last 15m.
                return CodeUtils.appendIntAndString(new StringBuilder("NO LOCAL REPORT \u00b7 last "), windowMinutes, "m");
        }
    }

    public final String describeSpot(long nowMillis, boolean gridAsLocation) {
        SpotMessage matchedSpot = spot;
        if (matchedSpot == null)
            return "";
        String spotGrid = matchedSpot.grid;
        StringBuilder description = new StringBuilder(matchedSpot.call);
        // For a same-grid match the grid reads as a place, e.g. K1ABC in FN42; otherwise it is
        // shown as one more dot-separated item.
        if (gridAsLocation && !spotGrid.isEmpty())
            description.append(" in ").append(spotGrid);
        else if (!gridAsLocation && !spotGrid.isEmpty())
            description.append(" \u00b7 ").append(spotGrid);
        if (!matchedSpot.detailText().isEmpty())
            description.append(" \u00b7 ").append(matchedSpot.detailText());
        description.append(" \u00b7 ").append(matchedSpot.formatAge(nowMillis / 1000L)).append(" ago");
        return description.toString();
    }

    public static String normalizeCall(String call) {
        if (call == null)
            return "";
        return call.trim().toUpperCase(Locale.US);
    }

    private static boolean isCallEqual(String a, String b) {
        String left = normalizeCall(a);
        String right = normalizeCall(b);
        if (left.equals(right))
            return true;
        // Falling back to base calls makes K1ABC/P equal to K1ABC.
        return baseCall(left).equals(baseCall(right));
    }

    public static String baseCall(String call) {
        // Keeps the longest slash-separated segment holding both a letter and a digit. For
        // VE3/K1ABC/P the segments are VE3 (3 characters), K1ABC (5) and P (no digit), so the
        // result is K1ABC. Ties keep the first segment, and a call with no such segment is
        // returned whole after normalising.
        String[] segments = normalizeCall(call).split("/");
        String selected = "";
        for (String segment : segments) {
            boolean hasLetter = false;
            boolean hasDigit = false;
            for (int i = 0; i < segment.length(); i++) {
                hasLetter |= Character.isLetter(segment.charAt(i));
                hasDigit |= Character.isDigit(segment.charAt(i));
            }
            if (hasLetter && hasDigit && segment.length() > selected.length())
                selected = segment;
        }
        return selected.isEmpty() ? normalizeCall(call) : selected;
    }
}
