/*
 * Writes level and frequency commands, reads each value back and turns a mismatch into an
 * IOException. Subclasses supply frequencyPlan and the model label through getModel. transport is
 * held as Object and cast to UsbCatPort at each use.
 */
package unnamed;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Base for radios driven by ASCII commands over a USB CAT serial port (transport).
 */
public abstract class RadioCommandBase implements RadioControl2 {

    // Abstract Methods

    public abstract List frequencyPlan(long frequency);

    // Priority
    public int getPriority() {
        return 99;
    }

    // Field

    public final Object transport;

    // Constructor

    public RadioCommandBase(UsbCatPort comm) {
        transport = comm;
    }

    // Tools

    public static RadioStatus2 buildStatus(
            RadioSnapshot details,
            String reason, String detail) {
        // Copies every snapshot field into the status, leaves the sixth argument null and wraps
        // reason and detail in an AdifMode of kind 6.
        return new RadioStatus2(details.raw,
                details.frequencyHz,
                details.model,
                details.version,
                details.transmitting,
                null,
                new RadioStatusSummary(details.ritOffset,
                        details.rit,
                        details.xit,
                        details.split,
                        details.mode,
                        details.vfo,
                        details.filterWidth,
                        details.sideband,
                        details.vox,
                        details.riseThreshold,
                        details.fallThreshold,
                        details.txSource,
                        details.signalLevel,
                        details.agcLevel,
                        details.rfGain,
                        details.catTimeoutEnabled,
                        details.catTimeoutSeconds),
                new AdifMode(6, reason, detail));
    }

    public static void sleepMillis(long milli) {
        try {
            Thread.sleep(milli);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption; the sleep
            // simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static void sendTwoDigitLevel(UsbCatPort comm, String prefix, int percent) {
        // Clamps before formatting: with prefix AB, 7 sends AB07;, -5 sends AB00; and 150 sends
        // AB99;.
        int value = Math.max(0, Math.min(99, percent));
        comm.writeAscii(prefix + String.format(Locale.US, "%02d", value) + ";");
    }

    // Level

    /** The ASCII level commands take 0..99 (setLevelAndVerify's range). */
    @Override
    public int rxAudioMax() {
        return 99;
    }

    public int setLevelAndVerify(int percent, String command, String code, String label) throws IOException {
        // Out-of-range input is logged and returns 0 without any command being sent.
        if (percent < 0 || percent > 99) {
            Log3.logError(label + " level must be between 0 and 99.");
            return 0;
        }
        // Writes command plus code as the prefix but reads back with command alone, after a 40 ms
        // pause.
        sendTwoDigitLevel((UsbCatPort) transport, command + code, percent);
        sleepMillis(40);
        int level = readLevel(command, label);
        if (level != percent) {
            String modelLabel = getModel().label;
            throw new IOException(modelLabel + " " + label + " confirmation failed: requested " + percent + " but radio reported " + level + ".");
        }
        return level;
    }

    public int readLevel(String command, String label) throws IOException {
        String response = ((UsbCatPort) transport).sendAndReadUntil(command + ";", 800, command);
        var percent = SnapshotParser.parseLevel(response, command);
        // A missing or out-of-range parse is an error, never a default level.
        if (percent == null || percent < 0 || percent > 99) {
            String modelLabel = getModel().label;
            throw new IOException(modelLabel + " returned an invalid " + label + " level: " + response);
        }
        return percent;
    }

    // Set
    @Override
    public String setFrequency(long hz) throws IOException {
        // Zero-pads to 11 digits, so 14074000 Hz becomes FA00014074000;.
        String command = "FA" + String.format(Locale.US, "%011d", hz) + ";";
        ((UsbCatPort) transport).writeAscii(command);
        String response = ((UsbCatPort) transport).sendAndReadUntil("FA;", 1000, "FA");
        var confirmed = SnapshotParser.parseFrequency(response, "FA");
        // An unparsable readback is logged and yields null, while a different number throws;
        // success returns both the sent command and the reply.
        if (confirmed == null) {
            String label = getModel().label;
            Log3.logError(label + " did not report a numeric VFO A frequency after requesting " + hz + " Hz (" + response + ").");
            return null;
        }
        if (confirmed != hz) {
            String label = getModel().label;
            throw new IOException(label + " frequency did not change: requested " + hz + " Hz but radio confirmed " + confirmed + " Hz.");
        }
        return "Sent " + command + "\nConfirmed " + response;
    }

    @Override
    public List getBandsForFrequency(long hz) {
        return frequencyPlan(hz);
    }
}
