package unnamed;

import java.util.Locale;

/**
 * A POTA spot: an activator on a park reference at a frequency (Hz) and mode, with a comment.
 * Spots read from the spot list carry the time they were spotted; a spot we post is stamped when
 * it is built. The posting code reads the fields under the names of its request fields.
 */
public final class PotaSpot {
    /** A spot counts as live for this long after it was spotted. */
    public static final long LIFETIME_MS = 15L * 60L * 1000L;

    public final String reference;
    public final String activator;
    public final String spotter;
    public final long frequency;
    public final String mode;
    public final String modeName;
    public final String comments;
    public final long spottedAt;
    /** The activator's grid square as the spot list gives it; empty when unknown. */
    public final String locator;

    public final String login;
    public final long checkedAt;
    public final String passwordCiphertext;
    public final String passwordIv;
    public final String checkedStation;

    public PotaSpot(String reference, String activator, long frequency, String mode, String comments) {
        this(reference, activator, frequency, mode, comments, System.currentTimeMillis());
    }

    public PotaSpot(String reference, String activator, long frequency, String mode, String comments,
            long spottedAt) {
        this(reference, activator, frequency, mode, comments, spottedAt, "");
    }

    public PotaSpot(String reference, String activator, long frequency, String mode, String comments,
            long spottedAt, String locator) {
        this.reference = clean(reference).toUpperCase(Locale.US);
        this.activator = clean(activator).toUpperCase(Locale.US);
        this.spotter = this.activator;
        this.frequency = frequency;
        this.mode = clean(mode).toUpperCase(Locale.US);
        this.modeName = this.mode;
        this.comments = clean(comments);
        this.spottedAt = spottedAt;
        this.locator = clean(locator);
        this.login = this.activator;
        this.checkedAt = frequency;
        this.passwordCiphertext = this.reference;
        this.passwordIv = this.mode;
        this.checkedStation = this.comments;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    public long frequency() {
        return frequency;
    }

    /**
     * activator|reference|frequency|mode: what a posted spot is remembered by, so the same spot is
     * not posted twice. The comment is left out.
     */
    public String toKeyString() {
        return activator + "|" + reference + "|" + frequency + "|" + mode;
    }

    /** Activator and reference identify a spot; a re-spot replaces the earlier one. */
    public String key() {
        return activator + "|" + reference;
    }

    /** The activator's call without a portable prefix or suffix, e.g. "W1AW" for "W1AW/P". */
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
