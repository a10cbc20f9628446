package unnamed;

import java.util.Locale;

/**
 * One slot this station transmitted in, and the PSK Reporter reception reports that heard it: the
 * count, the best report and the receiver that gave it (call and locator). A report belongs to the
 * window when it names this station as sender, in the same mode, within the slot's time and near
 * the transmitted frequency. Callers copy a window under their lock before reading its summary.
 */
public final class TransmitWindow {
    // Within this distance of the transmitted tone a report is an exact match.
    public static final long EXACT_TOLERANCE_HZ = 25L;
    // Receivers report the dial plus the decoded offset; one audio passband is still plausible.
    public static final long PROBABLE_TOLERANCE_HZ = 3000L;

    public final String callsign;
    public final FtMode mode;
    public final long slotStartMillis;
    public final long dialFrequencyHz;
    public final int audioOffsetHz;
    public long spotCount;
    public Integer bestReport;
    public String bestCall = "";
    public String bestDetail = "";

    public TransmitWindow(String callsign, FtMode mode, long slotStartMillis, long dialFrequencyHz,
                          int audioOffsetHz) {
        this.callsign = callsign == null ? "" : callsign.trim().toUpperCase(Locale.ROOT);
        this.mode = mode;
        this.slotStartMillis = slotStartMillis;
        this.dialFrequencyHz = dialFrequencyHz;
        this.audioOffsetHz = audioOffsetHz;
    }

    public TransmitWindowRecord toRecord() {
        return new TransmitWindowRecord(callsign, mode, slotStartMillis, dialFrequencyHz, audioOffsetHz);
    }

    /** The transmitted frequency, or 0 when the dial frequency is unknown. */
    public long frequencyHz() {
        return dialFrequencyHz <= 0L ? 0L : dialFrequencyHz + audioOffsetHz;
    }

    public MatchConfidence match(SpotMessage spot) {
        if (spot == null || callsign.isEmpty() || spot.sender == null
                || !callsign.equalsIgnoreCase(spot.sender.trim())) {
            return MatchConfidence.NONE;
        }
        if (mode != null && !spot.mode.isEmpty() && !mode.label.equalsIgnoreCase(spot.mode.trim())) {
            return MatchConfidence.NONE;
        }
        long slotMs = mode == null ? FtMode.FT8.slotMs : mode.slotMs;
        // Receivers stamp the report with the slot they decoded it in, to the second.
        long distance = Math.abs(spot.timeMillis - slotStartMillis);
        if (distance > slotMs) {
            return MatchConfidence.NONE;
        }
        long transmitted = frequencyHz();
        if (transmitted <= 0L || spot.frequencyHz <= 0L) {
            return MatchConfidence.PROBABLE;
        }
        long offset = Math.abs(spot.frequencyHz - transmitted);
        if (offset <= EXACT_TOLERANCE_HZ && distance < slotMs / 2L) {
            return MatchConfidence.EXACT;
        }
        return offset <= PROBABLE_TOLERANCE_HZ ? MatchConfidence.PROBABLE : MatchConfidence.NONE;
    }

    /** Counts a matching report; the strongest report names the best receiver. */
    public synchronized boolean add(SpotMessage spot) {
        if (match(spot) == MatchConfidence.NONE) {
            return false;
        }
        spotCount++;
        if (spot.snr != null && (bestReport == null || spot.snr > bestReport)) {
            bestReport = spot.snr;
            bestCall = spot.callSign == null ? "" : spot.callSign;
            bestDetail = spot.grid;
        } else if (bestReport == null && bestCall.isEmpty()) {
            bestCall = spot.callSign == null ? "" : spot.callSign;
            bestDetail = spot.grid;
        }
        return true;
    }

    public synchronized TransmitWindow copy() {
        TransmitWindow copy = new TransmitWindow(callsign, mode, slotStartMillis, dialFrequencyHz, audioOffsetHz);
        copy.spotCount = spotCount;
        copy.bestReport = bestReport;
        copy.bestCall = bestCall;
        copy.bestDetail = bestDetail;
        return copy;
    }
}
