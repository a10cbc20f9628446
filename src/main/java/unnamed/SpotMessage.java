package unnamed;

import java.util.Locale;

/**
 * One PSK Reporter reception report: who heard the station (receiver callsign and locator), the
 * sender heard, the frequency, when it was sent, the mode and the reported SNR. The receiver reads
 * as call, callSign, callsign, reporter and piece, the send time in seconds as timestampSeconds,
 * epochSeconds and time, the SNR as snr, report and signalReport.
 */
public final class SpotMessage {
    // A report stays current for half an hour after it was sent.
    public static final long TTL_SECONDS = 1800L;

    public final String piece;
    public final String call;
    public final String callSign;
    public final String callsign;
    public final String reporter;
    public final String grid;
    public final String sender;
    public final long frequencyHz;
    public final long timestampSeconds;
    public final long epochSeconds;
    public final long time;
    public final long timeMillis;
    public final long createdMillis;
    public final long expiresMillis;
    public final String mode;
    public final String modeName;
    public final Integer snr;
    public final Integer report;
    public final Integer signalReport;
    public final String note;
    // The reporting receiver (spotter) and the station it heard (the sender).
    public final String spotter;
    public final String station;
    // The receiver's position from its locator as reported, and the centre of its 4-character
    // grid square, which still places the receiver when the subsquare letters cannot be read.
    public final GeoPoint reportedLocation;
    public final GeoPoint gridLocation;

    public SpotMessage(String receiver, String receiverGrid, String sender, long frequencyHz,
                       long timestampSeconds, String mode, Integer snr, String note) {
        this.piece = receiver;
        this.call = receiver;
        this.callSign = receiver;
        this.callsign = receiver;
        this.reporter = receiver;
        this.grid = receiverGrid == null ? "" : receiverGrid;
        this.sender = sender;
        this.frequencyHz = frequencyHz;
        this.timestampSeconds = timestampSeconds;
        this.epochSeconds = timestampSeconds;
        this.time = timestampSeconds;
        this.timeMillis = timestampSeconds * 1000L;
        this.createdMillis = this.timeMillis;
        this.expiresMillis = this.timeMillis + TTL_SECONDS * 1000L;
        this.mode = mode == null ? "" : mode;
        this.modeName = this.mode;
        this.snr = snr;
        this.report = snr;
        this.signalReport = snr;
        this.note = note == null ? "" : note;
        this.spotter = receiver;
        this.station = sender;
        this.reportedLocation = ActivationUtils.parseGridLocation(this.grid);
        this.gridLocation = this.grid.length() >= 4 ? ActivationUtils.parseGridLocation(this.grid.substring(0, 4)) : null;
    }

    public static boolean isCharInRange(char c, char low, char high) {
        return c >= low && c <= high;
    }

    /**
     * A callsign here is 3 to 15 characters of A-Z, 0-9 and '/', with at least one letter and one
     * digit.
     */
    public static boolean isValidCall(String call) {
        if (call == null || call.length() < 3 || call.length() > 15) {
            return false;
        }
        boolean letter = false;
        boolean digit = false;
        for (int i = 0; i < call.length(); i++) {
            char c = call.charAt(i);
            if (isCharInRange(c, 'A', 'Z')) {
                letter = true;
            } else if (isCharInRange(c, '0', '9')) {
                digit = true;
            } else if (c != '/') {
                return false;
            }
        }
        return letter && digit;
    }

    /** "14.074 MHz", or "" when the report has no frequency. */
    public String frequencyText() {
        if (frequencyHz <= 0L) {
            return "";
        }
        return String.format(Locale.US, "%.3f MHz", frequencyHz / 1_000_000.0d);
    }

    /** SNR and frequency, each only when known, joined by " · ". */
    public String detailText() {
        StringBuilder text = new StringBuilder();
        if (snr != null) {
            text.append(snr >= 0 ? "+" : "").append(snr).append(" dB");
        }
        String frequency = frequencyText();
        if (!frequency.isEmpty()) {
            if (text.length() > 0) {
                text.append(" \u00b7 ");
            }
            text.append(frequency);
        }
        return text.toString();
    }

    public String details() {
        return detailText();
    }

    /** Age against nowSeconds: "45s", "12m" or "3h"; a report from the future counts as 0s. */
    public String formatAge(long nowSeconds) {
        long age = Math.max(0L, nowSeconds - timestampSeconds);
        if (age < 60L) {
            return age + "s";
        }
        if (age < 3600L) {
            return (age / 60L) + "m";
        }
        return (age / 3600L) + "h";
    }
}
