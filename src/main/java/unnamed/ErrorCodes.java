package unnamed;

import java.util.Locale;

/**
 * Failure codes of a TX attempt record (AttemptRecorder.failureCode), and the code for a cancel
 * or stop reason given as text. 0 is "no failure" and is never recorded.
 */
public final class ErrorCodes {
    /** Stopped or canceled on purpose: by the operator, a reset, or the QSO ending first. */
    public static final int STOPPED = 1;
    /** The selected window, offset or audio changed under the attempt, or was superseded. */
    public static final int SUPERSEDED = 2;
    /** The radio was gone or no longer in verified RX. */
    public static final int RADIO_UNAVAILABLE = 5;
    /** The TX window passed before PTT, or held no signal audio. */
    public static final int WINDOW_MISSED = 6;
    /** The attempt failed while the radio stayed connected. */
    public static final int FAILED = 7;

    private ErrorCodes() {
    }

    /**
     * The failure code for a cancel or stop reason. The reasons are the free texts the
     * transmit paths give (for example "radio disconnected before TX window", "Operator selected
     * K1ABC", "QSO waveform failed"); a text that names none of the known causes counts as a
     * deliberate stop.
     */
    public static int codeFor(String reason) {
        if (reason == null) {
            return STOPPED;
        }
        String text = reason.toLowerCase(Locale.ROOT);
        if (text.contains("elapsed") || text.contains("missed") || text.contains("deadline")
                || text.contains("no signal audio")) {
            return WINDOW_MISSED;
        }
        if (text.contains("selected") || text.contains("superseded") || text.contains("changed")) {
            return SUPERSEDED;
        }
        if (text.contains("radio") || text.contains("disconnected") || text.contains("verified rx")) {
            return RADIO_UNAVAILABLE;
        }
        if (text.contains("failed") || text.contains("error")) {
            return FAILED;
        }
        return STOPPED;
    }
}
