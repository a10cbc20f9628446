/*
 * Builds an ADIF export file name from the display date, an optional sanitized activity reference
 * and the file time, joined by underscores and ending in .adif; a blank or null reference leaves
 * out that segment and its underscore.
 */
package app.belleto.app;

import java.util.Locale;

/** Creates stable, filesystem-safe, activity-aware ADIF file names. */
final class AdifExportFilename {
    private AdifExportFilename() {
    }

    static String create(long utcMillis, String activityReference) {
        String safeReference = safeReference(activityReference);
        StringBuilder filename = new StringBuilder(LogTimestamp.displayDate(utcMillis));
        if (!safeReference.isEmpty()) {
            filename.append('_').append(safeReference);
        }
        filename.append('_')
                .append(LogTimestamp.fileTime(utcMillis))
                .append(".adif");
        return filename.toString();
    }

    /**
     * Uppercases, turns slash or backslash runs and then every other disallowed character run into
     * one hyphen, collapses repeated hyphens, and strips leading or trailing dots, underscores and
     * hyphens; " us-1234/k " becomes US-1234-K.
     */
    private static String safeReference(String activityReference) {
        String source = activityReference == null
                ? ""
                : activityReference.trim().toUpperCase(Locale.US);
        return source.replaceAll("[/\\\\]+", "-")
                .replaceAll("[^A-Z0-9._-]+", "-")
                .replaceAll("-+", "-")
                .replaceAll("^[._-]+|[._-]+$", "");
    }
}
