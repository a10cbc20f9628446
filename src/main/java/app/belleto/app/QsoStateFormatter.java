/*
 * Renders QSO state rows as plain multi-line text: one block per row, separated by blank lines.
 * Each block has a header, UTC start and update times, optional frequency, activity and phase
 * lines, logged details, and indented event lines. The same fallback sentence appears whether the
 * list is null, empty, or contains only null rows.
 */
package app.belleto.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class QsoStateFormatter {
    private QsoStateFormatter() {
    }

    static String format(List<QsoStateRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return "No QSO state is available in this operating session.";
        }
        StringBuilder out = new StringBuilder();
        for (QsoStateRow row : rows) {
            if (row == null) continue;
            // The separator goes only before rows after the first one written, so skipped null
            // rows leave no extra gap.
            if (out.length() > 0) out.append("\n\n");
            out.append(row.callsign)
                    .append("  ")
                    .append(row.status);
            if (row.sourceRole != null) {
                out.append("  ").append(QsoInitiationPolicy.label(row.sourceRole));
            }
            out.append("  ").append(row.mode.label);
            out.append("\n  Started ").append(utc(row.startedMillis))
                    .append("  Updated ").append(utc(row.updatedMillis));
            // Shown only when positive; for example 14074000 Hz prints as "14.074000 MHz".
            if (row.frequencyHz > 0L) {
                out.append("\n  Frequency ")
                        .append(String.format(Locale.US, "%.6f MHz",
                                row.frequencyHz / 1_000_000.0));
            }
            // Appended to the frequency line rather than starting a new one. QsoStateRow never
            // leaves activityReference null.
            if (!row.activityReference.isEmpty()) {
                out.append("  Activity ").append(row.activityKind.label)
                        .append(" ").append(row.activityReference);
            }
            if (row.phase != null) {
                out.append("\n  Phase ").append(row.phase.label);
            }
            if (row.completedQso != null) {
                QsoLogEntry completed = row.completedQso;
                out.append("\n  Logged ").append(utc(completed.qsoEndMillis))
                        .append("  ").append(completed.bandText())
                        .append("  sent ").append(completed.rstSent)
                        .append("  received ").append(completed.rstReceived);
            }
            for (StationTransaction.Event event : row.events) {
                out.append("\n    ")
                        .append(utc(event.timestampMillis))
                        .append("  ").append(event.direction)
                        .append("  ").append(event.text);
            }
        }
        // Reached with an empty builder only when every row was null.
        return out.length() == 0
                ? "No QSO state is available in this operating session."
                : out.toString();
    }

    /**
     * Zero or negative times print as "-". A new SimpleDateFormat per call means no formatter
     * instance is shared between threads.
     */
    private static String utc(long millis) {
        if (millis <= 0L) return "-";
        SimpleDateFormat formatter =
                new SimpleDateFormat("HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(millis));
    }
}
