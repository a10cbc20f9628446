/*
 * Renders a list of station state rows as a plain-text report, with one block per station and a
 * blank line between blocks. format walks the rows once. For each row it writes a header of
 * callsign, mode label and state, then the heard time and count, optional location fields,
 * availability, the last RX and TX text, and spot lines. utc and value normalise timestamps and
 * message text so that absent values print as a dash. Each call builds its own date formatter, so
 * calls share no formatter state.
 */
package app.belleto.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Formats the known protocol state of stations and ignores live dynamic audio fields. */
final class StationStateFormatter {
    private StationStateFormatter() {}

    /**
     * nowMillis is the reference for the seconds-ago figure: with lastHeardMillis 1000 and
     * nowMillis 6500 the line reads 5s ago, because integer division truncates 5.5.
     */
    static String format(List<StationStateRow> rows, long nowMillis) {
        // A list holding only null rows does not hit this branch; every row is skipped and the
        // result is an empty string.
        if (rows == null || rows.isEmpty()) {
            return "No stations have been heard in this operating session.";
        }
        StringBuilder out = new StringBuilder();
        for (StationStateRow station : rows) {
            if (station == null) continue;
            // The separator is written only after earlier output, so skipped null rows never
            // produce leading blank lines.
            if (out.length() > 0) out.append("\n\n");
            out.append(station.callsign)
                    .append("  ")
                    .append(station.mode == null ? "?" : station.mode.label)
                    .append("  ")
                    .append(station.state);
            out.append("\nHeard ")
                    .append(utc(station.lastHeardMillis))
                    .append("  ")
                    .append(Math.max(0L, nowMillis - station.lastHeardMillis) / 1000L)
                    .append("s ago  ")
                    .append(station.heardCount)
                    .append(" decode(s)");
            if (!station.grid.isEmpty()) out.append("\nGrid ").append(station.grid);
            // Grid starts a new line, but country and states append to the current line, so
            // without a grid they continue the Heard line.
            if (!station.country.isEmpty()) out.append("  Country ").append(station.country);
            if (!station.states.isEmpty()) out.append("  State(s) ").append(station.states);
            // busy was evaluated when the row was built, so it reflects the snapshot time, not
            // nowMillis.
            if (station.busy) {
                out.append("\nAvailability BUSY · working ")
                        .append(station.busyWith)
                        .append(" · held until ")
                        .append(utc(station.busyUntilMillis));
            } else {
                out.append("\nAvailability READY");
            }
            out.append("\nRX ").append(value(station.lastRx));
            out.append("\nTX ").append(value(station.lastTx));
            if (!station.psk.isEmpty()) out.append("\nPSK ").append(station.psk);
            // An active spot takes precedence; the last CQ time is shown only when there is no
            // spot and the CQ timestamp is positive.
            if (!station.pota.isEmpty()) {
                out.append("\nPOTA spot ").append(station.pota);
            } else if (station.lastPotaCqMillis > 0L) {
                out.append("\nPOTA CQ heard ").append(utc(station.lastPotaCqMillis));
            }
            if (!station.sota.isEmpty()) {
                out.append("\nSOTA spot ").append(station.sota);
            } else if (station.lastSotaCqMillis > 0L) {
                out.append("\nSOTA CQ heard ").append(utc(station.lastSotaCqMillis));
            }
        }
        return out.toString();
    }

    private static String utc(long millis) {
        // Zero or negative times print as a dash.
        if (millis <= 0L) return "-";
        // SimpleDateFormat instances hold mutable state, so a new one per call avoids sharing it;
        // the UTC zone and Locale.US make the output independent of device settings.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Surrounding whitespace is trimmed; null or blank text becomes a dash.
     */
    private static String value(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value.trim();
    }
}
