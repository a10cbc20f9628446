package app.belleto.app;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells whether a directed CQ ("CQ EU ...", "CQ DX ...", "CQ NY ...") is meant for another area
 * than our station's. Only what can be told from our grid and jurisdiction is judged: with our
 * location unknown, or a CQ whose target is not an area, the station stays eligible.
 */
public final class DirectedCqEligibility {
    private static final Set<String> CONTINENTS =
            new HashSet<>(Arrays.asList("NA", "SA", "EU", "AF", "AS", "OC", "AN"));
    private static final Set<String> US_CA_AREAS = new HashSet<>(Arrays.asList(
            "AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "FL", "GA", "HI", "ID", "IL", "IN",
            "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV",
            "NH", "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN",
            "TX", "UT", "VT", "VA", "WA", "WV", "WI", "WY", "DC",
            "AB", "BC", "MB", "NB", "NL", "NS", "NT", "NU", "ON", "PE", "QC", "SK", "YT"));

    /** Result of one assessment; reason is "" for an eligible station. */
    static final class Assessment {
        static final Assessment ELIGIBLE = new Assessment(false, "");

        final boolean deprioritized;
        final String reason;

        Assessment(boolean deprioritized, String reason) {
            this.deprioritized = deprioritized;
            this.reason = reason == null ? "" : reason;
        }

        boolean deprioritized() {
            return deprioritized;
        }
    }

    private final String stationCallsign;
    private final String stationContinent;
    private final String stationJurisdiction;
    private final String stationCountry;

    DirectedCqEligibility(String stationCallsign, String stationGrid, String stationJurisdiction) {
        this.stationCallsign = clean(stationCallsign);
        this.stationContinent = continentOfGrid(clean(stationGrid));
        // The operating area is kept qualified by its country ("US-CO"); a directed CQ names only
        // the state or province ("CQ CO") or the country. A country alone tells no state.
        String area = StationJurisdiction.normalize(stationJurisdiction);
        this.stationCountry = area.contains("-") ? area.substring(0, area.indexOf('-')) : area;
        this.stationJurisdiction = area.contains("-") ? area.substring(area.indexOf('-') + 1) : "";
    }

    Assessment assess(StationRecord record) {
        if (record == null) return Assessment.ELIGIBLE;
        String[] words = clean(record.lastCqMessage).split("\\s+");
        if (words.length < 3 || !"CQ".equals(words[0])) return Assessment.ELIGIBLE;
        String target = words[1];
        // "CQ <call> <grid>" has the caller in the second place: nothing is directed.
        if (target.equals(clean(record.callsign)) || target.equals(stationCallsign)) {
            return Assessment.ELIGIBLE;
        }
        if ("DX".equals(target)) {
            String callerContinent = continentOfGrid(clean(record.lastCqGridSquare));
            if (!stationContinent.isEmpty() && stationContinent.equals(callerContinent)) {
                return new Assessment(true, "CQ DX from our own continent (" + callerContinent + ")");
            }
            return Assessment.ELIGIBLE;
        }
        if (CONTINENTS.contains(target)) {
            if (!stationContinent.isEmpty() && !stationContinent.equals(target)) {
                return new Assessment(true, "Directed CQ for " + target);
            }
            return Assessment.ELIGIBLE;
        }
        if (US_CA_AREAS.contains(target)) {
            if (!stationJurisdiction.isEmpty() && !stationJurisdiction.equals(target)) {
                return new Assessment(true, "Directed CQ for " + target);
            }
            return Assessment.ELIGIBLE;
        }
        // Any other two-letter target names a country ("CQ JA", "CQ US").
        if (target.matches("[A-Z]{2}") && !stationCountry.isEmpty() && !stationCountry.equals(target)
                && !stationCallsign.startsWith(target)) {
            return new Assessment(true, "Directed CQ for " + target);
        }
        return Assessment.ELIGIBLE;
    }

    /**
     * Continent of a Maidenhead grid (at least four characters) from the square's centre, by
     * coarse latitude and longitude boxes; "" when the grid cannot be read.
     */
    public static String continentOfGrid(String grid) {
        if (grid.length() < 4) return "";
        char f0 = grid.charAt(0), f1 = grid.charAt(1), s0 = grid.charAt(2), s1 = grid.charAt(3);
        if (f0 < 'A' || f0 > 'R' || f1 < 'A' || f1 > 'R' || !Character.isDigit(s0) || !Character.isDigit(s1)) {
            return "";
        }
        double lon = (f0 - 'A') * 20.0 - 180.0 + (s0 - '0') * 2.0 + 1.0;
        double lat = (f1 - 'A') * 10.0 - 90.0 + (s1 - '0') + 0.5;
        if (lat < -60.0) return "AN";
        if (lon >= -170.0 && lon <= -50.0 && lat >= 12.0) return "NA";
        if (lon > -50.0 && lon <= -10.0 && lat >= 58.0) return "NA";
        if (lon >= -92.0 && lon <= -30.0 && lat < 12.0) return "SA";
        if (lon >= -25.0 && lon <= 45.0 && lat >= 36.0) return "EU";
        if (lon >= -20.0 && lon <= 52.0 && lat < 36.0) return "AF";
        if (lon >= 110.0 && lat < -10.0) return "OC";
        if ((lon < -130.0 || lon > 130.0) && lat < 30.0) return "OC";
        if (lon > 25.0) return "AS";
        return "";
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }
}
