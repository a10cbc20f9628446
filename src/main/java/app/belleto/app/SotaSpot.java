/*
 * Holds one summit spot, normalized at construction, and answers whether it is still active, which
 * band and digital mode it fits, and how to show it. Text fields are trimmed and upper-cased once
 * in the constructor, so later word and code checks compare upper-case text.
 */
package app.belleto.app;

import java.util.Locale;

final class SotaSpot {
    private static final long DEFAULT_LIFETIME_MILLIS = 30L * 60L * 1000L;
    private static final long DIAL_FREQUENCY_TOLERANCE_HZ = 3000L;

    final String activator;
    final String spotter;
    final String frequency;
    final String mode;
    final String associationCode;
    final String summitCode;
    final String summitDetails;
    final String comments;
    final long spotTimeMillis;

    SotaSpot(String activator, String spotter, String frequency, String mode, String associationCode,
             String summitCode, String summitDetails, String comments, long spotTimeMillis) {
        // clean turns null into an empty string, so no field is ever null.
        this.activator = clean(activator);
        this.spotter = clean(spotter);
        this.frequency = clean(frequency);
        this.mode = clean(mode);
        this.associationCode = clean(associationCode);
        this.summitCode = clean(summitCode);
        this.summitDetails = clean(summitDetails);
        this.comments = clean(comments);
        this.spotTimeMillis = spotTimeMillis;
    }

    /**
     * Not active without an activator or with a QRT comment. An untimed spot (time zero or less)
     * always counts as active. Otherwise a spot counts from 60 s before its time until 30 minutes
     * after it.
     */
    boolean activeAt(long nowMillis) {
        if (activator.isEmpty() || isQrt()) {
            return false;
        }
        return spotTimeMillis <= 0L
                || (nowMillis >= spotTimeMillis - 60_000L
                && nowMillis - spotTimeMillis <= DEFAULT_LIFETIME_MILLIS);
    }

    boolean isQrt() {
        return containsWord(comments, "QRT");
    }

    /**
     * An FT8 or FT4 tag in mode or comments decides the match outright. Without a tag, only DATA,
     * DIGITAL or DIGI modes match, and only within 3000 Hz of the band's default dial frequency
     * for that mode.
     */
    boolean matches(RadioBand band, DigitalMode digitalMode) {
        if (band == null || digitalMode == null) {
            return false;
        }
        long hz = frequencyHz();
        if (hz < band.lowerHz || hz > band.upperHz) {
            return false;
        }
        DigitalMode explicit = explicitDigitalMode();
        if (explicit != null) {
            return explicit == digitalMode;
        }
        if (!"DATA".equals(mode) && !"DIGITAL".equals(mode) && !"DIGI".equals(mode)) {
            return false;
        }
        return Math.abs(hz - band.defaultFrequency(digitalMode)) <= DIAL_FREQUENCY_TOLERANCE_HZ;
    }

    /**
     * Guesses the unit from size: "14.074" is read as MHz and "14074" as kHz, both giving
     * 14074000. Values of a million or more are taken as Hz. Commas are removed first, and
     * unparsable or non-positive text gives 0.
     */
    long frequencyHz() {
        if (frequency.isEmpty()) {
            return 0L;
        }
        try {
            double value = Double.parseDouble(frequency.replace(",", ""));
            if (!Double.isFinite(value) || value <= 0.0) {
                return 0L;
            }
            if (value < 1_000.0) {
                value *= 1_000_000.0;
            } else if (value < 1_000_000.0) {
                value *= 1_000.0;
            }
            return Math.round(value);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Prefixes the association unless the summit code already starts with it and a slash; for
     * example, association ABC with summit XY-001 gives ABC/XY-001.
     */
    String reference() {
        if (summitCode.isEmpty()) {
            return associationCode;
        }
        if (!associationCode.isEmpty() && !summitCode.startsWith(associationCode + "/")) {
            return associationCode + "/" + summitCode;
        }
        return summitCode;
    }

    /**
     * Takes the longest slash-separated part that has both a letter and a digit and is not a
     * portable suffix; for example, VE3/W1AW/P gives W1AW. If no part qualifies, the whole
     * activator is returned.
     */
    String baseCallsign() {
        String[] parts = activator.split("/");
        String base = "";
        for (String part : parts) {
            if (isPortableSuffix(part) || !containsLetterAndDigit(part)) {
                continue;
            }
            if (part.length() > base.length()) {
                base = part;
            }
        }
        return base.isEmpty() ? activator : base;
    }

    /**
     * The layout is reference, details, then " / " and frequency with mode, with separators added
     * only between non-empty pieces.
     */
    String summary() {
        StringBuilder text = new StringBuilder();
        String reference = reference();
        if (!reference.isEmpty()) {
            text.append(reference);
        }
        if (!summitDetails.isEmpty()) {
            if (text.length() > 0) {
                text.append(" ");
            }
            text.append(summitDetails);
        }
        if (!frequency.isEmpty() || !mode.isEmpty()) {
            if (text.length() > 0) {
                text.append(" / ");
            }
            if (!frequency.isEmpty()) {
                text.append(frequency);
            }
            String displayMode = displayMode();
            if (!displayMode.isEmpty()) {
                if (!frequency.isEmpty()) {
                    text.append(" ");
                }
                text.append(displayMode);
            }
        }
        return text.toString();
    }

    String displayMode() {
        DigitalMode digitalMode = explicitDigitalMode();
        return digitalMode == null ? mode : digitalMode.label;
    }

    /**
     * FT8 is checked first, so text naming both modes yields FT8.
     */
    private DigitalMode explicitDigitalMode() {
        if (containsWord(mode, "FT8") || containsWord(comments, "FT8")) {
            return DigitalMode.FT8;
        }
        if (containsWord(mode, "FT4") || containsWord(comments, "FT4")) {
            return DigitalMode.FT4;
        }
        return null;
    }

    /**
     * Matches only whole words bounded by non-alphanumerics: "QRT." matches, "QRTX" does not. The
     * word must already be upper case, because only the text is upper-cased here.
     */
    private static boolean containsWord(String text, String word) {
        if (text == null || word == null || text.isEmpty() || word.isEmpty()) {
            return false;
        }
        String upperText = text.toUpperCase(Locale.US);
        int index = 0;
        while ((index = upperText.indexOf(word, index)) >= 0) {
            int end = index + word.length();
            boolean beforeBoundary = index == 0 || !Character.isLetterOrDigit(upperText.charAt(index - 1));
            boolean afterBoundary = end == upperText.length()
                    || !Character.isLetterOrDigit(upperText.charAt(end));
            if (beforeBoundary && afterBoundary) {
                return true;
            }
            index = end;
        }
        return false;
    }

    private static boolean isPortableSuffix(String value) {
        return "P".equals(value) || "M".equals(value) || "MM".equals(value)
                || "AM".equals(value) || "QRP".equals(value);
    }

    private static boolean containsLetterAndDigit(String value) {
        boolean letter = false;
        boolean digit = false;
        for (int i = 0; i < value.length(); ++i) {
            letter |= Character.isLetter(value.charAt(i));
            digit |= Character.isDigit(value.charAt(i));
        }
        return letter && digit;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }
}
