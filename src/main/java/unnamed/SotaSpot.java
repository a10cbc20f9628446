package unnamed;

import java.util.Locale;

/**
 * A SOTA spot: an activator on a summit (association and summit code, with its details), the
 * spotter, the frequency as the spot list gives it (MHz text), the mode, the comments and when it
 * was spotted.
 */
public final class SotaSpot {
    /** A spot counts as live for this long after it was spotted. */
    public static final long LIFETIME_MS = 30L * 60L * 1000L;

    public final String activator;
    public final String spotter;
    public final String frequencyMhz;
    public final String mode;
    public final String associationCode;
    public final String summitCode;
    public final String summitDetails;
    public final String comments;
    public final long spottedAt;

    public SotaSpot(String activator, String spotter, String frequencyMhz, String mode,
                    String associationCode, String summitCode, String summitDetails, String comments,
                    long spottedAt) {
        this.activator = clean(activator).toUpperCase(Locale.US);
        this.spotter = clean(spotter).toUpperCase(Locale.US);
        this.frequencyMhz = clean(frequencyMhz);
        this.mode = clean(mode).toUpperCase(Locale.US);
        this.associationCode = clean(associationCode).toUpperCase(Locale.US);
        this.summitCode = clean(summitCode).toUpperCase(Locale.US);
        this.summitDetails = clean(summitDetails);
        this.comments = clean(comments);
        this.spottedAt = spottedAt;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /** "W7A/CN-001" from the association and summit codes; "" when either is missing. */
    public String reference() {
        return associationCode.isEmpty() || summitCode.isEmpty() ? "" : associationCode + "/" + summitCode;
    }

    /** The summit the activator is on, as reference gives it. */
    public String summit() {
        return reference();
    }

    /** The frequency in Hz; 0 when the spot gave none or an unreadable one. */
    public long frequency() {
        try {
            double mhz = Double.parseDouble(frequencyMhz);
            return mhz > 0.0d && Double.isFinite(mhz) ? Math.round(mhz * 1_000_000.0d) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * The digital mode named by the mode field or, for a generic data spot, by a word of the
     * comments; null when neither names one.
     */
    public FtMode digitalMode() {
        FtMode named = modeNamed(mode);
        if (named != null) {
            return named;
        }
        if (!"DATA".equals(mode) && !"DIGITAL".equals(mode) && !"DIGI".equals(mode)) {
            return null;
        }
        for (String word : comments.toUpperCase(Locale.US).split("[^A-Z0-9]+")) {
            named = modeNamed(word);
            if (named != null) {
                return named;
            }
        }
        return null;
    }

    private static FtMode modeNamed(String word) {
        if (word.isEmpty()) {
            return null;
        }
        for (FtMode candidate : FtMode.values()) {
            if (candidate.name().equalsIgnoreCase(word)) {
                return candidate;
            }
        }
        return null;
    }

    /** The activator's call without a portable prefix or suffix, e.g. "K1SOTA" for "K1SOTA/P". */
    public String altCallsign() {
        String best = activator;
        String[] parts = activator.split("/");
        if (parts.length > 1) {
            best = "";
            for (String part : parts) {
                if (part.length() > best.length()) {
                    best = part;
                }
            }
        }
        return best;
    }

    /** A spot whose comment starts with QRT takes the activator off the air. */
    public boolean isRemoved() {
        return comments.toUpperCase(Locale.US).startsWith("QRT");
    }

    public boolean isActive(long now) {
        if (activator.isEmpty() || isRemoved()) {
            return false;
        }
        return spottedAt <= 0L || (now >= spottedAt - 60000L && now - spottedAt <= LIFETIME_MS);
    }
}
