/*
 * Rates how reachable a target station is, using PSK Reporter spots that match the mode, are
 * recent and fall on the receive band. A spot whose receiver is the target itself yields LIKELY at
 * once. Otherwise the receiver closest to the target's grid center decides: POSSIBLE within 300
 * km, UNKNOWN beyond that. Distances use a great-circle formula, and callsigns are compared after
 * stripping slash prefixes and suffixes.
 */
package app.belleto.app;

import java.util.List;
import java.util.Locale;

/** PSK Reporter evidence used for advisory reachability only. */
final class ReachabilityEstimate {
    enum Level { UNKNOWN, POSSIBLE, LIKELY }

    final Level level;
    final String text;

    ReachabilityEstimate(Level level, String text) {
        this.level = level != null ? level : Level.UNKNOWN;
        this.text = text != null ? text : "PSK unknown";
    }

    static ReachabilityEstimate estimate(String targetCallsign,
                                         String targetGrid,
                                         DigitalMode mode,
                                         long rxFrequencyHz,
                                         long nowMs,
                                         List<PskReporterSpot> spots) {
        // An empty target skips direct matching, and a null grid center skips distance checks,
        // leaving only direct matches able to count.
        String target = normalize(targetCallsign);
        Maidenhead.LatLon targetLocation = Maidenhead.center(targetGrid);
        PskReporterSpot nearest = null;
        double nearestKm = Double.POSITIVE_INFINITY;
        if (spots != null) {
            for (PskReporterSpot spot : spots) {
                if (!eligible(spot, mode, rxFrequencyHz, nowMs)) continue;
                if (!target.isEmpty() && sameStation(target, spot.receiverCallsign)) {
                    return new ReachabilityEstimate(Level.LIKELY, "PSK direct");
                }
                if (targetLocation == null || spot.receiverLocation == null) continue;
                double km = distanceKm(targetLocation, spot.receiverLocation);
                if (km < nearestKm) {
                    nearestKm = km;
                    nearest = spot;
                }
            }
        }
        // Example: a nearest eligible receiver at 250 km gives POSSIBLE and one at 320 km gives
        // UNKNOWN; having no located spots also gives UNKNOWN.
        return nearest != null && nearestKm <= 300.0
                ? new ReachabilityEstimate(Level.POSSIBLE, "PSK nearby")
                : new ReachabilityEstimate(Level.UNKNOWN, "PSK unknown");
    }

    private static boolean eligible(PskReporterSpot spot, DigitalMode mode,
                                    long rxFrequencyHz, long nowMs) {
        if (spot == null || mode == null
                || !mode.label.equalsIgnoreCase(spot.mode)) return false;
        // A spot must be between 0 and 1800 seconds old by flowStartSeconds, so future-dated spots
        // are rejected.
        long ageSeconds = (nowMs / 1000L) - spot.flowStartSeconds;
        if (ageSeconds < 0L || ageSeconds > 30L * 60L) return false;
        // If either frequency is zero or negative the band is not checked; otherwise both must map
        // to the same non-null band.
        if (rxFrequencyHz <= 0L || spot.frequencyHz <= 0L) return true;
        RadioBand expected = RadioBand.fromFrequency(rxFrequencyHz);
        RadioBand reported = RadioBand.fromFrequency(spot.frequencyHz);
        return expected != null && expected == reported;
    }

    /**
     * Haversine distance on a 6371 km sphere; the max guard stops rounding from making 1 - h
     * negative before the square root.
     */
    private static double distanceKm(Maidenhead.LatLon a, Maidenhead.LatLon b) {
        double earthRadiusKm = 6371.0;
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)
                + Math.cos(lat1) * Math.cos(lat2)
                * Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0);
        return 2.0 * earthRadiusKm * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0.0, 1.0 - h)));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    private static boolean sameStation(String left, String right) {
        String a = normalize(left);
        String b = normalize(right);
        if (a.equals(b)) return true;
        return baseCallsign(a).equals(baseCallsign(b));
    }

    /**
     * Keeps the longest slash-separated part that has both a letter and a digit, so "A1/XY2Z/P"
     * yields XY2Z. With no such part, the whole normalized string is returned.
     */
    private static String baseCallsign(String value) {
        String call = normalize(value);
        String best = "";
        for (String part : call.split("/")) {
            boolean hasLetter = false;
            boolean hasDigit = false;
            for (int i = 0; i < part.length(); i++) {
                hasLetter |= Character.isLetter(part.charAt(i));
                hasDigit |= Character.isDigit(part.charAt(i));
            }
            if (hasLetter && hasDigit && part.length() > best.length()) best = part;
        }
        return best.isEmpty() ? call : best;
    }
}
