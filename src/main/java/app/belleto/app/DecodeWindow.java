/*
 * Holds the spots decoded from one capture along with the decoder's raw text, and turns them into
 * text. It produces a one-line count summary, and a multi-line listing that gives each spot's UTC
 * time, kind, decode method, SNR, audio frequency, slot parities and parsed fields. It also totals
 * counts across several windows. The summary, the listing's first line and the history totals all
 * come from count(), so they share the same kind rules.
 */
package app.belleto.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class DecodeWindow {
    final DigitalMode mode;
    final long captureStartMillis;
    final String rawOutput;
    final List<DecodedSpot> spots;

    DecodeWindow(DigitalMode mode, long captureStartMillis, String rawOutput, List<DecodedSpot> spots) {
        this.mode = mode;
        this.captureStartMillis = captureStartMillis;
        this.rawOutput = rawOutput;
        this.spots = spots;
    }

    /**
     * Linear scan on every call; summary() calls it three times after its own suspect pass, so one
     * summary walks the spot list four times.
     */
    int count(SpotKind kind) {
        int count = 0;
        for (DecodedSpot spot : spots) {
            if (spot.kind == kind) count++;
        }
        return count;
    }

    String summary() {
        int suspect = 0;
        for (DecodedSpot spot : spots) {
            if (spot.isSuspect()) suspect++;
        }
        // For example two CQ spots, one directed and one other, one of them suspect, give "4
        // decoded: 2 CQ / 1 directed / 1 other / 1 AP suspect"; the suspect part is left out when
        // it is zero.
        return spots.size() + " decoded: " + count(SpotKind.CQ) + " CQ / " +
                count(SpotKind.DIRECTED) + " directed / " +
                count(SpotKind.OTHER) + " other" +
                (suspect == 0 ? "" : " / " + suspect + " AP suspect");
    }

    String formatted() {
        StringBuilder builder = new StringBuilder();
        builder.append(summary()).append("\n");
        for (DecodedSpot spot : spots) {
            builder.append(formatUtc(spot.timestampMillis)).append(" ")
                    .append(spot.kind)
                    .append(spot.isSuspect() ? " AP?" : " " + spot.decodeMethod.label).append(" ")
                    .append(formatDb(spot.snr)).append("dB ")
                    .append(spot.audioFrequency).append("Hz tx=")
                    .append(spot.txSlotParity.label).append(" rx=")
                    .append(spot.rxSlotParity().label);
            // Optional parsed fields are printed only when present, so lines vary in length.
            if (spot.callsign != null) builder.append(" call=").append(spot.callsign);
            if (spot.addressedCallsign != null) builder.append(" to=").append(spot.addressedCallsign);
            if (spot.gridSquare != null) builder.append(" grid=").append(spot.gridSquare);
            if (spot.report != null) builder.append(" rpt=").append(spot.report);
            builder.append(" ~ ").append(spot.message).append("\n");
        }
        // trim() drops the newline left after the last spot.
        return builder.toString().trim();
    }

    static String formatHistory(List<DecodeWindow> windows) {
        // Spots are gathered only for their total count; the kind totals add up count() from each
        // window.
        ArrayList<DecodedSpot> spots = new ArrayList<>();
        int cq = 0;
        int directed = 0;
        int other = 0;
        for (DecodeWindow window : windows) {
            spots.addAll(window.spots);
            cq += window.count(SpotKind.CQ);
            directed += window.count(SpotKind.DIRECTED);
            other += window.count(SpotKind.OTHER);
        }
        return "History: " + windows.size() + " windows / " + spots.size() +
                " spots: " + cq + " CQ / " + directed + " directed / " +
                other + " other";
    }

    private static String formatUtc(long millis) {
        // A new formatter per call means no SimpleDateFormat instance is shared between threads;
        // it prints only the UTC time of day, e.g. "14:07:30Z".
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(millis));
    }

    private static String formatDb(double snr) {
        // Rounded, clamped to -99..+99 and always signed: 12.6 gives "+13", 0.0 gives "+0", -120.4
        // gives "-99".
        int rounded = (int) Math.round(snr);
        if (rounded > 99) rounded = 99;
        else if (rounded < -99) rounded = -99;
        return String.format(Locale.US, "%+d", rounded);
    }
}
