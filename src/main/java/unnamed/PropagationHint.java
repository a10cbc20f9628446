package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What PSK Reporter says about a path to one station within the last few minutes: kind 1 when the
 * station itself reported hearing us ({@link #match}), kind 2 when receivers near it did, kind 3
 * when only receivers in its wider region did, and 0 when nothing relevant was reported.
 */
public final class PropagationHint {
    /** Receivers within this distance (km) of the station count as near it. */
    public static final double NEAR_KM = 250.0d;
    /** Receivers within this distance (km) count as its region. */
    public static final double REGION_KM = 1000.0d;

    public final int kind;
    public final PskReport match;
    public final int windowMinutes;
    /** For kinds 2 and 3: the nearby reports, closest first, with their distances in km. */
    public final List<PskReport> nearby;
    public final List<Double> nearbyKm;

    public PropagationHint(int kind, PskReport match, int windowMinutes, List<PskReport> nearby, List<Double> nearbyKm) {
        this.kind = kind;
        this.match = match;
        this.windowMinutes = windowMinutes;
        this.nearby = nearby;
        this.nearbyKm = nearbyKm;
    }

    /**
     * Looks through reports for the callsign. The station's place is its grid or, without one, the
     * given position; without either, only a direct report counts. Reports older than
     * windowMinutes before nowMs are ignored.
     */
    public static PropagationHint query(String callsign, String grid, GeoPoint position, long nowMs,
            long wallMs, int windowMinutes, List<PskReport> reports) {
        final String call = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
        final long cutoff = nowMs - Math.max(1, windowMinutes) * 60_000L;
        PskReport direct = null;
        ArrayList<PskReport> candidates = new ArrayList<>();
        for (PskReport report : reports) {
            if (report == null || report.timeMillis < cutoff || report.timeMillis > wallMs + 60_000L) continue;
            if (!call.isEmpty() && BelletoUtils.sameCallsign(call, report.receiverCallsign)) {
                // The newest direct report wins.
                if (direct == null || report.timeMillis > direct.timeMillis) direct = report;
            } else {
                candidates.add(report);
            }
        }
        if (direct != null) {
            return new PropagationHint(1, direct, windowMinutes, List.of(), List.of());
        }
        double[] origin = gridCenter(grid);
        if (origin == null && position != null) {
            origin = new double[] {position.latitude, position.longitude};
        }
        if (origin == null) {
            return new PropagationHint(0, null, windowMinutes, List.of(), List.of());
        }
        ArrayList<PskReport> near = new ArrayList<>();
        ArrayList<Double> distances = new ArrayList<>();
        boolean anyNear = false;
        for (PskReport report : candidates) {
            double[] at = gridCenter(report.receiverLocator);
            if (at == null) continue;
            double km = ClubLogClient.haversineDistance(origin[0], origin[1], at[0], at[1]);
            if (km > REGION_KM) continue;
            anyNear |= km <= NEAR_KM;
            // Insertion keeps the list ordered by distance.
            int index = 0;
            while (index < distances.size() && distances.get(index) <= km) index++;
            near.add(index, report);
            distances.add(index, km);
        }
        if (near.isEmpty()) {
            return new PropagationHint(0, null, windowMinutes, List.of(), List.of());
        }
        return new PropagationHint(anyNear ? 2 : 3, null, windowMinutes, List.copyOf(near), List.copyOf(distances));
    }

    /**
     * Names up to three of the closest receivers, e.g. "K1ABC 120 km (FN42) 90 s ago, W2XYZ ...",
     * and how many heard us in all.
     */
    public String nearbyContext(long wallMs, MeasurementSystem units) {
        if (nearby.isEmpty()) return "none";
        StringBuilder text = new StringBuilder();
        int shown = Math.min(3, nearby.size());
        for (int index = 0; index < shown; index++) {
            PskReport report = nearby.get(index);
            if (index > 0) text.append(", ");
            text.append(report.receiverCallsign).append(' ')
                    .append(units.formatDistance(nearbyKm.get(index)));
            if (!report.locationText().isEmpty()) text.append(" (").append(report.locationText()).append(')');
            text.append(' ').append(report.ageText(wallMs / 1000L)).append(" ago");
        }
        if (nearby.size() > shown) {
            text.append(" and ").append(nearby.size() - shown).append(" more");
        }
        text.append(kind == 2 ? " heard you nearby." : " heard you in the region.");
        return text.toString();
    }

    /**
     * The centre of a Maidenhead locator (2, 4 or 6 characters used) as {latitude, longitude}, or
     * null when it is not a locator.
     */
    static double[] gridCenter(String locator) {
        if (locator == null) return null;
        String value = locator.trim().toUpperCase(Locale.US);
        if (value.length() < 2) return null;
        char a = value.charAt(0), b = value.charAt(1);
        if (a < 'A' || a > 'R' || b < 'A' || b > 'R') return null;
        double longitude = -180.0d + (a - 'A') * 20.0d;
        double latitude = -90.0d + (b - 'A') * 10.0d;
        double lonCell = 20.0d, latCell = 10.0d;
        if (value.length() >= 4) {
            char c = value.charAt(2), d = value.charAt(3);
            if (c < '0' || c > '9' || d < '0' || d > '9') return null;
            longitude += (c - '0') * 2.0d;
            latitude += (d - '0') * 1.0d;
            lonCell = 2.0d;
            latCell = 1.0d;
            if (value.length() >= 6) {
                char e = value.charAt(4), f = value.charAt(5);
                if (e >= 'A' && e <= 'X' && f >= 'A' && f <= 'X') {
                    longitude += (e - 'A') * (5.0d / 60.0d);
                    latitude += (f - 'A') * (2.5d / 60.0d);
                    lonCell = 5.0d / 60.0d;
                    latCell = 2.5d / 60.0d;
                }
            }
        }
        return new double[] {latitude + latCell / 2.0d, longitude + lonCell / 2.0d};
    }
}
