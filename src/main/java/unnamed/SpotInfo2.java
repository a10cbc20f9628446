/*
 * Immutable record of one spot of an activating station, built from loosely formatted text. Fields
 * that pass through normalize, and source, are trimmed and never null, and every normalized field
 * is upper-cased in the US locale. Negative timestamps and report counts are clamped to zero. The
 * getters derive the rest from these fields: a callsign|reference key, the base callsign, the
 * frequency in hertz, freshness against a given time, and display labels joined with separators.
 */
package unnamed;

import java.util.Locale;
import java.util.regex.Pattern;

public final class SpotInfo2 {
    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE, and QRT must stand alone as a word, so "GOING QRT" and
     * "QRT." match but "QRTX" does not.
     */
    public static final Pattern QRT_PATTERN = Pattern.compile("(^|[^A-Z0-9])QRT([^A-Z0-9]|$)", 2);
    public final String activator;
    public final String comments;
    public final String frequencyRaw;
    public final long lastSeenMillis;
    public final double latitude;
    public final String location;
    public final double longitude;
    public final String mode;
    public final String name;
    public final String reference;
    public final int reportCount;
    public final String source;
    public final String spotter;
    public final long timestampMillis;
    public final int ttlSeconds;

    public SpotInfo2(long timestampMillis, String activator, String spotter, String source, String frequency, String mode, String reference, String name, String comments, long lastSeenMillis, int ttlSeconds, String location, double latitude, double longitude, int reportCount, String auxiliaryText, String auxiliaryLabel) {
        this.timestampMillis = Math.max(0, timestampMillis);
        this.activator = normalize(activator);
        this.spotter = normalize(spotter);
        String empty = "";
        // source is trimmed but, unlike the other text fields, keeps its case.
        this.source = source == null ? empty : source.trim();
        this.frequencyRaw = normalize(frequency);
        this.mode = normalize(mode);
        this.reference = normalize(reference);
        this.name = normalize(name);
        this.comments = normalize(comments);
        this.location = StationUtils.normalizeCallsign(location);
        this.latitude = latitude;
        this.longitude = longitude;
        this.lastSeenMillis = lastSeenMillis;
        this.ttlSeconds = ttlSeconds;
        this.reportCount = Math.max(0, reportCount);
        normalize(auxiliaryText);
        normalize(auxiliaryLabel);
    }

    public static String normalize(String value) {
        String text = value == null ? "" : value;
        return text.trim().toUpperCase(Locale.US);
    }

    public String getKey() {
        // The key uses the base callsign, so AB1CD/P and AB1CD at reference X-0001 both give
        // AB1CD|X-0001.
        return getCallsign() + '|' + this.reference;
    }

    public boolean isFresh(long nowMillis) {
        // A spot with no activator, or whose comments announce QRT, is never fresh.
        if (!this.activator.isEmpty() && !isQrtAnnounced()) {
            long lastSeen = this.lastSeenMillis;
            int ttl = this.ttlSeconds;
            if (ttl <= 0 || lastSeen <= 0) {
                // Without a usable TTL, an unknown last-seen time counts as fresh, and a known one
                // stays fresh for 30 minutes (1,800,000 ms).
                return lastSeen <= 0 || nowMillis - lastSeen <= 1800000;
            }
            // The cast to long keeps ttl * 1000 from overflowing int; for example, lastSeen
            // 1,000,000 with ttl 600 stays fresh up to now 1,600,000.
            return nowMillis <= lastSeen + (((long) ttl) * 1000);
        }
        return false;
    }

    public String getCallsign() {
        String best = "";
        for (String part : this.activator.split("/")) {
            // The listed suffix tokens are skipped; among the other parts, the longest one holding
            // both a letter and a digit wins, and the first wins a tie, so EA/AB1CD/P gives AB1CD.
            if (!"P".equals(part) && !"M".equals(part) && !"MM".equals(part) && !"AM".equals(part) && !"QRP".equals(part)) {
                boolean hasLetter = false;
                boolean hasDigit = false;
                for (int i = 0; i < part.length(); i++) {
                    hasLetter |= Character.isLetter(part.charAt(i));
                    hasDigit |= Character.isDigit(part.charAt(i));
                }
                if (hasLetter && hasDigit && part.length() > best.length()) {
                    best = part;
                }
            }
        }
        // If no part qualifies, the whole activator is returned, so an empty activator stays
        // empty.
        return best.isEmpty() ? this.activator : best;
    }

    public long getFrequencyHz() {
        double value;
        if (this.frequencyRaw.isEmpty()) {
            return 0;
        }
        try {
            // Commas are dropped before parsing, so "14,074" reads as 14074.
            value = Double.parseDouble(this.frequencyRaw.replace(",", ""));
        } catch (NumberFormatException e) {
            value = 0.0d;
        }
        if (!Double.isFinite(value) || value <= 0.0d) {
            return 0;
        }
        // Small values are taken as MHz, mid-range values as kHz.
        if (value < 1000.0d) {
            value *= 1000000.0d;
        } else if (value < 1000000.0d) {
            value *= 1000.0d;
        }
        // Values of 1,000,000 and above are already hertz; 14.074 and 14074 both end as
        // 14,074,000.
        return Math.round(value);
    }

    public String getFrequencyLabel() {
        long frequencyHz = getFrequencyHz();
        if (frequencyHz <= 0) {
            return this.frequencyRaw;
        }
        // 14,074,000 Hz prints as "14.074 MHz"; text that does not parse is shown as given.
        return String.format(Locale.US, "%.3f MHz", Double.valueOf(((double) frequencyHz) / 1000000.0d));
    }

    public boolean hasValidCoordinates() {
        double lat = this.latitude;
        if (!Double.isFinite(lat)) {
            return false;
        }
        double lon = this.longitude;
        // (0, 0) passes; only non-finite or out-of-range values fail.
        if (!Double.isFinite(lon) || lat < -90.0d || lat > 90.0d || lon < -180.0d || lon > 180.0d) {
            return false;
        }
        return true;
    }

    public boolean isQrtAnnounced() {
        return QRT_PATTERN.matcher(this.comments).find();
    }

    public String getSpotterDetails() {
        StringBuilder sb = new StringBuilder();
        if (!this.spotter.isEmpty()) {
            // The self-spotted wording is used when callsignsMatch returns true for activator and
            // spotter; a full result reads "Self-spotted by AB1CD · Source web · 3 reports".
            sb.append(this.spotter.isEmpty() || !BelletoUtils.callsignsMatch(this.activator, this.spotter) ? "Spotted by " : "Self-spotted by ");
            sb.append(this.spotter);
        }
        if (!this.source.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            sb.append("Source ");
            sb.append(this.source);
        }
        if (this.reportCount > 0) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            sb.append(this.reportCount);
            sb.append(this.reportCount == 1 ? " report" : " reports");
        }
        return sb.toString();
    }

    public String getLocationLabel() {
        StringBuilder sb = new StringBuilder();
        if (!this.reference.isEmpty()) {
            sb.append(this.reference);
        }
        if (!this.name.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(this.name);
        }
        if (!this.location.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            sb.append(this.location);
        }
        // Frequency and mode go after " / "; with reference X-0001, name PARK, frequency 14074 and
        // mode FT8, the label is "X-0001 PARK / 14074 FT8".
        if (!this.frequencyRaw.isEmpty() || !this.mode.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            if (!this.frequencyRaw.isEmpty()) {
                sb.append(this.frequencyRaw);
            }
            if (!this.mode.isEmpty()) {
                if (!this.frequencyRaw.isEmpty()) {
                    sb.append(" ");
                }
                sb.append(this.mode);
            }
        }
        return sb.toString();
    }
}
