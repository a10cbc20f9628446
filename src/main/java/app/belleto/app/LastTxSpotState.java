/*
 * Accumulates PSK Reporter spots for the latest transmission. matches filters candidate spots by
 * mode and time, record folds a matching spot into the count, best SNR and latest receiver, copy
 * returns a detached snapshot, and statusText renders the summary.
 */
package app.belleto.app;

import java.util.Locale;

/** Best-effort receive-only reports for the latest app-owned transmission. */
final class LastTxSpotState {
    final String message;
    final DigitalMode mode;
    final long transmitStartSeconds;
    final int audioFrequencyHz;
    int spotCount;
    Integer bestSnrDb;
    String latestReceiver = "";
    String latestGrid = "";

    LastTxSpotState(String message, DigitalMode mode, long transmitStartSeconds,
                    int audioFrequencyHz) {
        this.message = message;
        // A null mode falls back to FT8, so matches can always read mode.label.
        this.mode = mode == null ? DigitalMode.FT8 : mode;
        this.transmitStartSeconds = transmitStartSeconds;
        this.audioFrequencyHz = audioFrequencyHz;
    }

    /**
     * An empty spot mode matches any mode; the time window is 120 seconds either side, so a
     * transmit at 1000 accepts flow starts from 880 to 1120.
     */
    boolean matches(PskReporterSpot spot) {
        return spot != null
                && (spot.mode.isEmpty() || spot.mode.equalsIgnoreCase(mode.label))
                && Math.abs(spot.flowStartSeconds - transmitStartSeconds) <= 120;
    }

    void record(PskReporterSpot spot) {
        spotCount++;
        latestReceiver = spot.receiverCallsign;
        latestGrid = spot.receiverLocator;
        // Keeps the highest SNR seen; a spot without an SNR leaves the best unchanged.
        if (spot.snrDb != null && (bestSnrDb == null || spot.snrDb > bestSnrDb)) {
            bestSnrDb = spot.snrDb;
        }
    }

    LastTxSpotState copy() {
        LastTxSpotState copy = new LastTxSpotState(message, mode, transmitStartSeconds, audioFrequencyHz);
        copy.spotCount = spotCount;
        copy.bestSnrDb = bestSnrDb;
        copy.latestReceiver = latestReceiver;
        copy.latestGrid = latestGrid;
        return copy;
    }

    /**
     * With 3 spots, best SNR -5 and receiver R, this gives "SPOTS 3 best -5 R"; missing SNR or
     * receiver parts are left out.
     */
    String statusText() {
        if (spotCount <= 0) return "SPOTS waiting";
        String snr = bestSnrDb == null ? "" : " best " + String.format(Locale.US, "%+d", bestSnrDb);
        String receiver = latestReceiver.isEmpty() ? "" : " " + latestReceiver;
        return "SPOTS " + spotCount + snr + receiver;
    }
}
