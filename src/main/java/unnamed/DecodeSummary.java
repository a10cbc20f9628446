/*
 * Builds an immutable record of a decode's frequency, time offset, their tolerances, a normalized
 * callsign and a text summary. The factory starts from the raw values and a fixed 75 Hz frequency
 * tolerance. When it is given a QSO whose report history holds at least two samples, it replaces
 * those values with figures from that history, read while holding the history's lock.
 */
package unnamed;

import java.util.Locale;

public final class DecodeSummary {
    public final String callsign;
    public final int frequency;
    public final int frequencyTolerance;
    public final int timeOffset;
    public final int timeOffsetTolerance;
    public final String description;

    public DecodeSummary(int frequency, int frequencyTolerance, int timeOffset, int timeOffsetTolerance, String callsign, String description) {
        // A null callsign becomes the empty string. Otherwise the callsign is trimmed and
        // upper-cased with the US locale so the case mapping does not follow the default locale: "
        // k1abc " becomes "K1ABC".
        this.callsign = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
        this.frequency = frequency;
        this.frequencyTolerance = frequencyTolerance;
        this.timeOffset = timeOffset;
        this.timeOffsetTolerance = timeOffsetTolerance;
        this.description = description;
    }

    public static DecodeSummary create(String callsign, int rawFrequency, int rawTimeOffset, int rawTimeOffsetTolerance, RadioQso qso) {
        // The report history replaces the raw values once it tracks at least two reports
        int adaptive = 0;
        int frequencyValue = rawFrequency;
        // This default is kept only when no QSO is given or its history has fewer than two
        // samples.
        int frequencyToleranceValue = 75;
        int timeOffsetValue = rawTimeOffset;
        int timeOffsetToleranceValue = rawTimeOffsetTolerance;
        if (qso != null) {
            RadioReportHistory controller1 = qso.reportHistory;
            synchronized (controller1) {
                adaptive = controller1.sampleCount() >= 2 ? 1 : 0;
                if (adaptive != 0) {
                    frequencyValue = controller1.medianLatency(rawFrequency);
                    frequencyToleranceValue = controller1.latencyTolerance();
                    timeOffsetValue = controller1.medianDelayMillis(rawTimeOffset);
                    timeOffsetToleranceValue = controller1.spreadMillis(rawTimeOffsetTolerance);
                }
            }
        }
        String description;
        // For any non-null QSO the summary is built from the history, even with fewer than two
        // samples, while the returned fields keep the raw values.
        if (qso == null) {
            description = "";
        } else {
            RadioReportHistory controller = qso.reportHistory;
            synchronized (controller) {
                // Millisecond values are divided by 1000.0 to print seconds with an explicit sign
                // and two decimals, so 1250 shows as +1.25s.
                description = String.format(Locale.US, "track=%d dt=%+.2fs\u00b1%.2fs frequency=%d\u00b1%dHz",
                        controller.sampleCount(), controller.medianDelayMillis(rawTimeOffset) / 1000.0, controller.spreadMillis(rawTimeOffsetTolerance) / 1000.0,
                        controller.medianLatency(rawFrequency), controller.latencyTolerance());
            }
        }
        return new DecodeSummary(frequencyValue, frequencyToleranceValue, timeOffsetValue, timeOffsetToleranceValue, callsign, description);
    }
}
