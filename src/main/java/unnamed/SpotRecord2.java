/*
 * Immutable spot record whose text fields are trimmed, and all but the activator upper-cased, when
 * the record is built. Its methods read those normalised fields to decide whether a spot is
 * current, to pick the main callsign, to find an FT mode in the band or mode text, and to parse a
 * frequency from the comment. The rest build the labels the spot views show. containsToken does
 * the whole-word matching that both freshness and mode detection use.
 */
package unnamed;

import java.util.Locale;

public final class SpotRecord2 {
    public final long timestamp;
    public final String call;
    public final String activator;
    public final String spotter;
    public final String comment;
    public final String band;
    public final String grid;
    public final String dxcc;
    public final String country;
    public final String mode;
    public final long timeMillis;
    public final double latitude;
    public final double longitude;

    public SpotRecord2(long rowId, String call, String activator, String spotter, String comment, String band, String grid, String dxcc, String country, String mode, long timeMillis, double latitude, double longitude) {
        // A negative row id is stored as 0.
        this.timestamp = Math.max(0L, rowId);
        this.call = normalize(call);
        // The activator is only trimmed and keeps its case; every other text field goes through
        // normalize.
        this.activator = activator == null ? "" : activator.trim();
        this.spotter = normalize(spotter);
        this.comment = normalize(comment);
        this.band = normalize(band);
        this.grid = normalize(grid);
        this.dxcc = normalize(dxcc);
        this.country = normalize(country);
        this.mode = normalize(mode);
        this.timeMillis = timeMillis;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static String normalize(String value) {
        // Locale.US keeps upper-casing the same on every device; some locales map letters such as
        // i differently.
        return value == null ? "" : value.trim().toUpperCase(Locale.US);
    }

    // Matches the token only where it is not part of a longer word
    public static boolean containsToken(String source, String token) {
        // token is not upper-cased here, so callers pass it already in upper case, as all the
        // calls in this class do.
        if (source == null || source.isEmpty() || token.isEmpty()) {
            return false;
        }
        String upper = source.toUpperCase(Locale.US);
        int searchStart = 0;
        while (true) {
            int tokenStart = upper.indexOf(token, searchStart);
            if (tokenStart < 0) {
                return false;
            }
            int tokenEnd = tokenStart + token.length();
            // A boundary is the string edge or a character that is neither letter nor digit: "FT8"
            // matches in "FT8," but not in "FT80".
            boolean startBoundary = tokenStart == 0 || !Character.isLetterOrDigit(upper.charAt(tokenStart - 1));
            boolean endBoundary = tokenEnd == upper.length() || !Character.isLetterOrDigit(upper.charAt(tokenEnd));
            if (startBoundary && endBoundary) {
                return true;
            }
            // The search resumes after the rejected match, so a later whole-word occurrence is
            // still found.
            searchStart = tokenEnd;
        }
    }

    public final boolean isFresh(long now) {
        if (call.isEmpty() || containsToken(mode, "QRT")) {
            return false;
        }
        // A spot is stale if its time is more than 60 s ahead of now or more than 30 min behind
        // it: 1,800,001 ms old fails. A time of 0 or less skips this check.
        if (timeMillis > 0 && (now < timeMillis - 60000 || now - timeMillis > 1800000)) {
            return false;
        }
        return true;
    }

    public final String primaryCall() {
        String best = "";
        for (String part : call.split("/")) {
            // Portable and similar suffixes are skipped. Of the remaining parts that hold both a
            // letter and a digit, the longest wins, and a tie keeps the earlier one.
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
        if (best.isEmpty()) {
            // With no such part, the whole call is returned unchanged.
            return call;
        }
        return best;
    }

    public final FtMode detectMode() {
        // FT8 is tried before FT4 and FT4 before FT2, each in band first and then in mode, so text
        // naming two modes yields the earlier one.
        if (!containsToken(band, "FT8")) {
            if (!containsToken(mode, "FT8")) {
                if (!containsToken(band, "FT4")) {
                    if (!containsToken(mode, "FT4")) {
                        if (!containsToken(band, "FT2")) {
                            if (containsToken(mode, "FT2")) {
                                return FtMode.FT2;
                            }
                            return null;
                        }
                        return FtMode.FT2;
                    }
                    return FtMode.FT4;
                }
                return FtMode.FT4;
            }
            return FtMode.FT8;
        }
        return FtMode.FT8;
    }

    public final long frequencyHz() {
        if (comment.isEmpty()) {
            return 0;
        }
        try {
            // Commas are removed first, so "14,074" parses as 14074.
            double value = Double.parseDouble(comment.replace(",", ""));
            if (!Double.isFinite(value) || value <= 0.0d) {
                return 0L;
            }
            // Small values are read as MHz, mid-range ones as kHz
            if (value < 1000.0d) {
                value *= 1000000.0d;
            } else if (value < 1000000.0d) {
                value *= 1000.0d;
            }
            // 14.074 becomes 14,074,000 Hz, and 14074 read as kHz gives the same; values of
            // 1,000,000 or more are taken as Hz and only rounded.
            return Math.round(value);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    public final String frequencyText() {
        long hz = frequencyHz();
        if (hz <= 0) {
            return comment;
        }
        // 14,074,000 Hz prints as "14.074 MHz"; a comment that does not parse is shown as it is.
        return String.format(Locale.US, "%.3f MHz", hz / 1000000.0d);
    }

    public final boolean hasValidLocation() {
        // Same bounds as GeoMath.isValidCoordinate: finite, with inclusive latitude and longitude
        // limits.
        return Double.isFinite(latitude) && Double.isFinite(longitude) && latitude >= -90.0d && latitude <= 90.0d && longitude >= -180.0d && longitude <= 180.0d;
    }

    public final String spotterText() {
        StringBuilder builder = new StringBuilder();
        if (!spotter.isEmpty()) {
            boolean selfSpotted;
            // callsignsMatch decides whether the spotter is the spotted station, which switches
            // the wording to "Self-spotted by".
            if ((spotter.isEmpty()) || !BelletoUtils.callsignsMatch(call, spotter)) {
                selfSpotted = false;
            } else {
                selfSpotted = true;
            }
            if (selfSpotted) {
                builder.append("Self-spotted by ");
            } else {
                builder.append("Spotted by ");
            }
            builder.append(spotter);
        }
        if (!activator.isEmpty()) {
            if (builder.length() > 0) {
                // Both parts joined give "Spotted by <spotter> · Activator <activator>"; either
                // part may stand alone.
                builder.append(" · ");
            }
            builder.append("Activator ");
            builder.append(activator);
        }
        return builder.toString();
    }

    public final String fullGrid() {
        if (dxcc.isEmpty()) {
            return grid;
        }
        // When dxcc already starts with the grid and a slash, it is returned alone so the grid is
        // not repeated.
        if ((grid.isEmpty()) || dxcc.startsWith(grid + "/")) {
            return dxcc;
        }
        return grid + "/" + dxcc;
    }

    /** The spot's location line as the QSO views show it: the same text as summaryText(). */
    public final String getLocationLabel() {
        return summaryText();
    }

    /**
     * Builds "fullGrid country / comment label" and leaves out any empty piece with its separator.
     * A detected FT mode's label replaces the band, so grid G, country C, comment 14.074 and band
     * FT8 give "G C / 14.074" followed by the FT8 mode label.
     */
    public final String summaryText() {
        StringBuilder builder = new StringBuilder();
        String fullGrid = fullGrid();
        if (!fullGrid.isEmpty()) {
            builder.append(fullGrid);
        }
        if (!country.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(country);
        }
        if (!comment.isEmpty() || !band.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(" / ");
            }
            if (!comment.isEmpty()) {
                builder.append(comment);
            }
            String label = band;
            FtMode detectMode = detectMode();
            if (detectMode != null) {
                label = detectMode.label;
            }
            if (!label.isEmpty()) {
                if (!comment.isEmpty()) {
                    builder.append(" ");
                }
                builder.append(label);
            }
        }
        return builder.toString();
    }
}
