/*
 * Normalizes a region code to COUNTRY or COUNTRY-SUBDIVISION form, then reconciles it with the
 * metadata group's prefix and suffix set. When the code does not fit that prefix, the group's
 * short label is used instead.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public abstract class CountryCodeNormalizer {
    public static final HashSet ISO_COUNTRIES = new HashSet(Arrays.asList(Locale.getISOCountries()));

    public static String normalize(String str, TagGroup metadata) {
        if (metadata == null) metadata = TagGroup.EMPTY;
        String prefix = metadata.prefix;
        String rawUpper = "";
        String normalized;
        if (str != null) {
            // Spaces and underscores become hyphens and repeated hyphens collapse, so " us__ca "
            // splits into US and CA.
            String cleaned = str.trim().toUpperCase(Locale.US).replace('_', '-').replace(' ', '-');
            while (cleaned.contains("--")) {
                cleaned = cleaned.replace("--", "-");
            }
            String[] parts = cleaned.split("-", -1);
            if (parts.length >= 1 && parts.length <= 2) {
                String country = parts[0];
                if (country != null && ISO_COUNTRIES.contains(country.trim().toUpperCase(Locale.US))) {
                    if (parts.length == 1) {
                        normalized = parts[0];
                    } else if (parts[1].matches("[A-Z0-9]{1,8}")) {
                        normalized = parts[0] + "-" + parts[1];
                    } else {
                        normalized = "";
                    }
                } else {
                    normalized = "";
                }
            } else {
                normalized = "";
            }
        } else {
            normalized = "";
        }
        if (str != null) {
            rawUpper = str.trim().toUpperCase(Locale.US);
        }
        // With prefix US, an input that normalizes to US-CA is returned as it is, and plain US
        // gives the short label. A bare subdivision such as NY, if present in suffixes, becomes
        // US-NY.
        if (prefix.isEmpty() || normalized.startsWith(prefix + "-")) {
            return normalized;
        }
        if (normalized.equals(prefix)) {
            return metadata.shortLabel();
        }
        return (rawUpper.contains("-") || !metadata.suffixes.contains(rawUpper)) ? metadata.shortLabel() : CodeUtils.concatThree(prefix, "-", rawUpper);
    }
}
