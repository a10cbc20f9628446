/*
 * Formats UTC milliseconds into fixed patterns for ISO logs, ADIF date and time, display and
 * filenames, and parses a timestamp back from an ISO string or an ADIF date and time pair. Each
 * call builds its own strict SimpleDateFormat set to UTC and the US locale.
 */
package app.belleto.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Formats and parses timestamps in UTC. */
final class LogTimestamp {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private LogTimestamp() {
    }

    static String iso8601(long utcMillis) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", utcMillis);
    }

    static String adifDate(long utcMillis) {
        return format("yyyyMMdd", utcMillis);
    }

    static String adifTime(long utcMillis) {
        return format("HHmmss", utcMillis);
    }

    static String displayTime(long utcMillis) {
        return format("HH:mm:ss", utcMillis);
    }

    static String displayDate(long utcMillis) {
        return format("yyyy-MM-dd", utcMillis);
    }

    static String fileTime(long utcMillis) {
        return format("HH-mm-ss", utcMillis);
    }

    /**
     * The ISO form is tried first; the ADIF pair is used only when, after trimming, the date is
     * exactly 8 digits and the time exactly 6, joined into one 14-digit string. Null, blank or
     * unparsable input in both forms returns the fallback.
     */
    static long parseUtc(String iso8601, String adifDate, String adifTime,
                         long fallbackUtcMillis) {
        Long parsed = parse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", iso8601);
        if (parsed != null) return parsed;
        String date = clean(adifDate);
        String time = clean(adifTime);
        if (date.matches("\\d{8}") && time.matches("\\d{6}")) {
            parsed = parse("yyyyMMddHHmmss", date + time);
            if (parsed != null) return parsed;
        }
        return fallbackUtcMillis;
    }

    /**
     * A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
     */
    private static String format(String pattern, long utcMillis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(UTC);
        format.setLenient(false);
        return format.format(new Date(utcMillis));
    }

    /**
     * Null or blank text returns null without parsing; a ParseException also returns null.
     */
    private static Long parse(String pattern, String text) {
        String clean = clean(text);
        if (clean.isEmpty()) return null;
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(UTC);
        format.setLenient(false);
        try {
            return format.parse(clean).getTime();
        } catch (ParseException ignored) {
            return null;
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
