/*
 * Validates jurisdiction codes shaped as an ISO country or a country-subdivision pair. It also
 * reconciles a user-entered code with a station's StationGeography.Result, preferring values
 * consistent with that station's country.
 */
package app.belleto.app;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class StationJurisdiction {
    private static final Set<String> ISO_COUNTRIES =
            new HashSet<>(Arrays.asList(Locale.getISOCountries()));

    private StationJurisdiction() {}

    static boolean isIsoCountryCode(String value) {
        return value != null && ISO_COUNTRIES.contains(value.trim().toUpperCase(Locale.US));
    }

    /**
     * Underscores and spaces become hyphens and repeated hyphens collapse, so " us_ny " and "us
     * ny" both give "US-NY". An unknown country, more than one hyphen, or a subdivision outside
     * 1–8 letters and digits gives "". A trailing "US-" fails because the -1 split limit keeps the
     * empty part.
     */
    static String normalize(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim()
                .toUpperCase(Locale.US)
                .replace('_', '-')
                .replace(' ', '-');
        while (normalized.contains("--")) {
            normalized = normalized.replace("--", "-");
        }
        String[] parts = normalized.split("-", -1);
        if (parts.length < 1 || parts.length > 2 || !isIsoCountryCode(parts[0])) {
            return "";
        }
        if (parts.length == 1) {
            return parts[0];
        }
        return parts[1].matches("[A-Z0-9]{1,8}")
                ? parts[0] + "-" + parts[1]
                : "";
    }

    static String normalizeSubdivision(String value) {
        String normalized = normalize(value);
        return normalized.contains("-") ? normalized : "";
    }

    /**
     * With no station country, the normalized value is returned as is. A bare country code becomes
     * the station's preferred jurisdiction. A bare subdivision listed for the station is
     * qualified, so "NY" with US gives "US-NY". Anything else, including another country's code,
     * falls back to the preferred jurisdiction.
     */
    static String resolveForStation(String rawValue, StationGeography.Result geography) {
        StationGeography.Result resolved = geography == null ? StationGeography.Result.UNKNOWN : geography;
        String expectedCountry = resolved.countryIso;
        String normalized = normalize(rawValue);
        String rawToken = rawValue == null ? "" : rawValue.trim().toUpperCase(Locale.US);
        if (expectedCountry.isEmpty()) {
            return normalized;
        }
        // This is returned only when its country matches the station's.
        if (normalized.startsWith(expectedCountry + "-")) {
            // An already qualified subdivision is kept as given.
            return normalized;
        }
        if (normalized.equals(expectedCountry)) {
            return resolved.preferredJurisdiction();
        }
        if (!rawToken.contains("-") && resolved.states.contains(rawToken)) {
            return expectedCountry + "-" + rawToken;
        }
        return resolved.preferredJurisdiction();
    }
}
