/*
 * Implements the CAT commands common to QRP Labs radios over an ASCII transport, and leaves band
 * lists to subclasses through modelBands. setFrequency writes an FA set command, then reads FA
 * back. It requires the radio to report exactly the requested frequency, and turns an unreadable
 * or different reply into an IOException. The port is fixed at construction and carries every
 * command. setPercent and sleepQuietly are static helpers that take the port or the delay as
 * arguments.
 */
package app.belleto.app;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * QRP Labs radios share the firmware's compact two-letter ASCII CAT dialect.
 * This abstract base owns only those protocol semantics; model-specific bands
 * are supplied by the concrete subclasses.
 */
abstract class QrpLabsRadioController implements RadioController {
    final AsciiRadioControlTransport port;

    QrpLabsRadioController(AsciiRadioControlTransport port) {
        // A controller cannot exist without a transport, so later methods use port without null
        // checks.
        if (port == null)
            throw new IllegalArgumentException("Radio control transport is required.");
        this.port = port;
    }

    @Override
    public String setFrequency(long frequencyHz) throws IOException {
        // The frequency is zero-padded to eleven digits, so 14074000 Hz is sent as FA00014074000;.
        // Locale.US keeps the digits ASCII.
        String set = "FA" + String.format(Locale.US, "%011d", frequencyHz) + ";";
        port.writeAscii(set);
        // The VFO is read back instead of trusting the write. A null reply is treated as empty
        // text both for parsing and in the error message.
        String reply = port.transactForReplies("FA;", 1_000, "FA");
        Long acknowledged = CatClient.parseFrequency(reply == null ? "" : reply, "FA");
        if (acknowledged == null) {
            throw new IOException(model().label + " did not report a numeric VFO A frequency "
                    + "after requesting " + frequencyHz + " Hz ("
                    + (reply == null ? "" : reply) + ").");
        }
        // The unboxed Long is compared by value, so a radio that rounds, for example confirming
        // 14074010 for 14074000, is reported as a failure.
        if (acknowledged != frequencyHz) {
            throw new IOException(model().label + " frequency did not change: requested "
                    + frequencyHz + " Hz but radio confirmed " + acknowledged + " Hz.");
        }
        // On success both the sent command and the raw confirming reply are returned for display.
        return "Sent " + set + "\nConfirmed " + reply;
    }

    /** Wraps a CAT status together with its problem and warning text. */
    RadioStatus adapt(CatClient.Status status, String problem, String warning) {
        return new RadioStatus(status, problem, warning);
    }

    @Override
    public final List<RadioBand> supportedBands(long currentFrequencyHz) throws IOException {
        // Being final, this entry point cannot be overridden, so subclasses change the band list
        // only through modelBands.
        return modelBands(currentFrequencyHz);
    }

    abstract List<RadioBand> modelBands(long currentFrequencyHz) throws IOException;

    static void setPercent(AsciiRadioControlTransport port, String command, int percent)
            throws IOException {
        // The value is clamped to 0..99 so it always fits the two-digit field: 150 sends 99 and -5
        // sends 00.
        int bounded = Math.max(0, Math.min(99, percent));
        port.writeAscii(command + String.format(Locale.US, "%02d", bounded) + ";");
    }

    static void sleepQuietly(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see the interruption; the sleep
            // just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
