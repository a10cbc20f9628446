/*
 * Holds everything prepared for one QSO transmission: the target, the message text, the scheduled
 * start time, the slot parity and the transmit PCM samples. summary renders these for display.
 */
package app.belleto.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class QsoDraft {
    final QsoTarget target;
    final String message;
    final long transmitStartMillis;
    final SlotParity transmitSlot;
    final short[] txPcm;

    QsoDraft(QsoTarget target, String message, long transmitStartMillis,
             SlotParity transmitSlot, short[] txPcm) {
        this.target = target;
        this.message = message;
        this.transmitStartMillis = transmitStartMillis;
        this.transmitSlot = transmitSlot;
        this.txPcm = txPcm;
    }

    QsoDraft(StationRecord target, String message, long transmitStartMillis,
             SlotParity transmitSlot, short[] txPcm) {
        // Converts a StationRecord with QsoTarget.from and passes the result to the main
        // constructor.
        this(QsoTarget.from(target), message, transmitStartMillis, transmitSlot, txPcm);
    }

    String summary() {
        // summary reads target, transmitSlot and txPcm without null checks, so each must be set
        // before it is called.
        return "Prepared QSO: target=" + target.callsign
                + " mode=" + target.mode.label
                + " txSlot=" + transmitSlot.label
                + " txAt=" + formatUtc(transmitStartMillis)
                + " offset=" + target.audioFrequency + "Hz"
                + "\nMessage: " + message
                + "\nTX PCM: " + txPcm.length + " samples @ 48000 Hz";
    }

    private static String formatUtc(long millis) {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe. Times
        // are shown in UTC, such as 14:30:15Z.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
