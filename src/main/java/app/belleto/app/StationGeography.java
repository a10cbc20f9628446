/*
 * Maps a station's callsign and grid square to a country name, ISO country code and list of
 * subdivision codes. load parses up to three UTF-8 text streams into lookup tables, which the
 * constructor copies and resolve only reads. resolve takes the country from the longest matching
 * callsign prefix and the subdivisions from the first four grid characters. For Canada it uses a
 * separate grid table and falls back to the callsign's digit. The nested Result holds the answer
 * and formats it as country or country-subdivision text.
 */
package app.belleto.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StationGeography {
    /**
     * Keys are cleaned callsign prefixes. Insertion order matters: among prefixes of equal length,
     * the one parsed first wins in countryFor.
     */
    private final LinkedHashMap<String, String> countriesByPrefix;
    /**
     * Keys are two field letters plus two digits, such as a header "FN" plus index "31" giving
     * "FN31". Values are hyphen-separated subdivision codes or "**".
     */
    private final LinkedHashMap<String, String> statesByGrid;
    private final LinkedHashMap<String, String> canadianSubdivisionsByGrid;

    private StationGeography(Map<String, String> countriesByPrefix, Map<String, String> statesByGrid,
                             Map<String, String> canadianSubdivisionsByGrid) {
        this.countriesByPrefix = new LinkedHashMap<>(countriesByPrefix);
        this.statesByGrid = new LinkedHashMap<>(statesByGrid);
        this.canadianSubdivisionsByGrid = new LinkedHashMap<>(canadianSubdivisionsByGrid);
    }

    /**
     * With all tables empty, resolve always returns Result.UNKNOWN, because no prefix or grid can
     * match.
     */
    static StationGeography empty() {
        return new StationGeography(Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap());
    }

    /**
     * The Canadian grid table stays empty here, so Canadian subdivisions come only from the
     * callsign.
     */
    static StationGeography load(InputStream countryPrefixes, InputStream gridStates) throws IOException {
        return load(countryPrefixes, gridStates, null);
    }

    /**
     * Any stream may be null and then yields an empty table. Each non-null stream is closed by its
     * parser.
     */
    static StationGeography load(InputStream countryPrefixes, InputStream gridStates,
                                 InputStream canadianGridSubdivisions) throws IOException {
        return new StationGeography(
                parseCountryPrefixes(countryPrefixes),
                parseGridStates(gridStates),
                parseFlatGridSubdivisions(canadianGridSubdivisions)
        );
    }

    /**
     * Cases in order: no country but a grid hit is taken as the United States. Canada uses its own
     * grid table, then the callsign. Any other country discards grid states. UNKNOWN is returned
     * only when both country and subdivisions are empty.
     */
    Result resolve(String callsign, String gridSquare) {
        String country = countryFor(callsign);
        String countryIso = isoForCountry(country);
        List<String> states = statesFor(gridSquare);
        // The statesByGrid table is treated as US-only, so a grid match without any prefix match
        // implies the United States.
        if (country.isEmpty() && !states.isEmpty()) {
            country = "UNITED STATES";
            countryIso = "US";
        } else if ("CA".equals(countryIso)) {
            // Prefer grid-based provinces; fall back to the callsign prefix
            // when the grid yields none.
            List<String> gridSubdivisions = canadianSubdivisionsFor(gridSquare);
            states = gridSubdivisions.isEmpty()
                    ? canadianCallsignSubdivisionsFor(callsign)
                    : gridSubdivisions;
        } else if (!"US".equals(countryIso)) {
            // The grid state table only applies to the United States.
            states = Collections.emptyList();
        }
        return country.isEmpty() && states.isEmpty()
                ? Result.UNKNOWN
                : new Result(country, countryIso, states);
    }

    private String countryFor(String callsign) {
        // Angle brackets are stripped, then the whole callsign and each non-empty slash part are
        // tried. For example, "VE3/K1ABC" can match on "VE3" or "K1ABC".
        String normalized = clean(callsign).replace("<", "").replace(">", "");
        if (normalized.isEmpty()) {
            return "";
        }
        ArrayList<String> candidates = new ArrayList<>();
        candidates.add(normalized);
        for (String part : normalized.split("/")) {
            if (!part.isEmpty()) {
                candidates.add(part);
            }
        }
        String bestCountry = "";
        int bestLength = -1;
        // The longest prefix over all candidates wins. With prefixes "K" and "KH6", the callsign
        // "KH6XYZ" gets the country of "KH6". The strict greater-than keeps the first entry found
        // when lengths tie.
        for (String candidate : candidates) {
            for (Map.Entry<String, String> entry : countriesByPrefix.entrySet()) {
                String prefix = entry.getKey();
                if (prefix.length() > bestLength && candidate.startsWith(prefix)) {
                    bestLength = prefix.length();
                    bestCountry = entry.getValue();
                }
            }
        }
        return bestCountry;
    }

    private List<String> statesFor(String gridSquare) {
        return subdivisionsFor(gridSquare, statesByGrid);
    }

    private List<String> canadianSubdivisionsFor(String gridSquare) {
        return subdivisionsFor(gridSquare, canadianSubdivisionsByGrid);
    }

    private static List<String> subdivisionsFor(String gridSquare, Map<String, String> subdivisionsByGrid) {
        String grid = clean(gridSquare);
        // Only the four-character square is looked up after upper-casing. "fn31pr" becomes "FN31",
        // while "FN3" returns nothing.
        if (grid.length() < 4) {
            return Collections.emptyList();
        }
        String states = subdivisionsByGrid.get(grid.substring(0, 4));
        // "**" marks a square with no subdivision and is treated like a missing entry.
        if (states == null || states.isEmpty() || "**".equals(states)) {
            return Collections.emptyList();
        }
        // The value is split on hyphens and duplicates are dropped while order is kept, so
        // "NY-CT-NY" gives [NY, CT].
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String state : states.split("-")) {
            String normalized = clean(state);
            if (!normalized.isEmpty()) {
                values.add(normalized);
            }
        }
        return new ArrayList<>(values);
    }

    private static List<String> canadianCallsignSubdivisionsFor(String callsign) {
        String normalized = clean(callsign).replace("<", "").replace(">", "");
        ArrayList<String> candidates = new ArrayList<>();
        candidates.add(normalized);
        // Unlike countryFor, empty slash parts are kept, but they match nothing. Candidates are
        // tried in order and the first match returns.
        for (String part : normalized.split("/")) {
            candidates.add(part);
        }
        for (String candidate : candidates) {
            String subdivision = canadianSubdivisionForCandidate(candidate);
            if (!subdivision.isEmpty()) {
                return Collections.singletonList(subdivision);
            }
        }
        return Collections.emptyList();
    }

    private static String canadianSubdivisionForCandidate(String callsign) {
        String value = clean(callsign);
        if (value.startsWith("VY0")) {
            return "NU";
        }
        if (value.startsWith("VY1")) {
            return "YT";
        }
        if (value.startsWith("VY2")) {
            return "PE";
        }
        if (value.startsWith("VO1") || value.startsWith("VO2")) {
            return "NL";
        }
        // Y and O are outside "AEGCX", so the VY and VO checks above never overlap this rule. Here
        // the digit picks the province, so "VE3ABC" gives "ON" and digit 0 gives "".
        if (value.length() >= 3 && value.charAt(0) == 'V' && "AEGCX".indexOf(value.charAt(1)) >= 0
                && Character.isDigit(value.charAt(2))) {
            switch (value.charAt(2)) {
                case '1':
                    return "NS";
                case '2':
                    return "QC";
                case '3':
                    return "ON";
                case '4':
                    return "MB";
                case '5':
                    return "SK";
                case '6':
                    return "AB";
                case '7':
                    return "BC";
                case '8':
                    return "NT";
                case '9':
                    return "NB";
                default:
                    return "";
            }
        }
        return "";
    }

    private static Map<String, String> parseCountryPrefixes(InputStream input) throws IOException {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (input == null) {
            return values;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                // Prefix and country are separated by a real tab, or failing that by the
                // two-character text backslash-t. A later line with the same prefix overwrites an
                // earlier one.
                String[] parts = trimmed.split("\\t", 2);
                if (parts.length != 2) {
                    parts = trimmed.split("\\\\t", 2);
                }
                if (parts.length != 2) {
                    continue;
                }
                String prefix = clean(parts[0]);
                String country = clean(parts[1]);
                if (!prefix.isEmpty() && !country.isEmpty()) {
                    values.put(prefix, country);
                }
            }
        }
        return values;
    }

    private static Map<String, String> parseFlatGridSubdivisions(InputStream input) throws IOException {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (input == null) {
            return values;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
                String[] parts = trimmed.split("\\t", 2);
                if (parts.length != 2) continue;

                String grid = clean(parts[0]);
                String subdivisions = clean(parts[1]);
                // Only Maidenhead-style squares are kept: two letters A–R and two digits. Other
                // lines are skipped silently.
                if (grid.matches("[A-R]{2}[0-9]{2}") && !subdivisions.isEmpty()) {
                    values.put(grid, subdivisions);
                }
            }
        }
        return values;
    }

    /**
     * The format has a line ending in "<" that sets the current field prefix, followed by "index:
     * states" lines. Under "FN<", the line "1: NY," stores "FN01" → "NY". Lines before any header
     * or without a colon after the first character are skipped.
     */
    private static Map<String, String> parseGridStates(InputStream input) throws IOException {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        if (input == null) {
            return values;
        }
        String prefix = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.endsWith("<")) {
                    prefix = clean(trimmed.substring(0, trimmed.length() - 1));
                    continue;
                }
                int colon = trimmed.indexOf(':');
                if (prefix.isEmpty() || colon <= 0) {
                    continue;
                }
                String index = trimmed.substring(0, colon).trim();
                // Commas and ">" characters are removed from the state list. Hyphens are kept as
                // the separator that subdivisionsFor splits on.
                String states = trimmed.substring(colon + 1).replace(",", "").replace(">", "").trim();
                // A one-digit index is zero-padded, so "3" becomes "03". Indexes longer than two
                // characters are ignored.
                if (index.length() == 1) {
                    index = "0" + index;
                }
                if (index.length() == 2 && !states.isEmpty()) {
                    values.put(prefix + index, clean(states));
                }
            }
        }
        return values;
    }

    /**
     * Null becomes "", and text is upper-cased in the US locale, so every lookup key and
     * comparison is case-insensitive.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    /**
     * United States and Canada are matched directly. Other names are compared with the JDK's
     * English region display names, so "GERMANY" gives "DE". A name spelled differently from that
     * display name gives "".
     */
    private static String isoForCountry(String country) {
        String normalized = clean(country);
        if (normalized.isEmpty()) {
            return "";
        }
        if ("UNITED STATES".equals(normalized)) {
            return "US";
        }
        if ("CANADA".equals(normalized)) {
            return "CA";
        }
        for (String iso : Locale.getISOCountries()) {
            String display = new Locale.Builder().setRegion(iso).build().getDisplayCountry(Locale.ENGLISH);
            if (normalized.equals(clean(display))) {
                return iso;
            }
        }
        return "";
    }

    /**
     * Immutable answer; states is copied into an unmodifiable list, and null states becomes an
     * empty list.
     */
    static final class Result {
        static final Result UNKNOWN = new Result("", "", Collections.emptyList());

        final String country;
        final String countryIso;
        final List<String> states;

        /**
         * The ISO code is derived from the country name with the same lookup that resolve uses.
         */
        Result(String country, List<String> states) {
            this(country, StationGeography.isoForCountry(country), states);
        }

        Result(String country, String countryIso, List<String> states) {
            this.country = StationGeography.clean(country);
            this.countryIso = StationGeography.clean(countryIso);
            this.states = states == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(states));
        }

        String statesText() {
            return String.join("/", states);
        }

        /**
         * One state gives a qualified code such as "US-NY". Zero or several states give the bare
         * ISO code, and no ISO code gives "".
         */
        String preferredJurisdiction() {
            if (countryIso.isEmpty()) {
                return "";
            }
            return states.size() == 1 ? countryIso + "-" + states.get(0) : countryIso;
        }

        /**
         * Unlike preferredJurisdiction, every state is qualified, so US with [NY, CT] gives
         * "US-NY/US-CT". Without an ISO code the country name itself is returned.
         */
        String jurisdictionText() {
            if (countryIso.isEmpty()) {
                return country;
            }
            if (states.isEmpty()) {
                return countryIso;
            }
            ArrayList<String> qualified = new ArrayList<>();
            for (String state : states) {
                qualified.add(countryIso + "-" + state);
            }
            return String.join("/", qualified);
        }
    }
}
