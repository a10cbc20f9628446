/*
 * Supplies one fixed, ordered list of log lines in which a verified TX is followed by a USB
 * detach, CAT failures, a speaker reroute, a reattach and recovery to receive.
 */
package app.belleto.app;

import java.util.Arrays;
import java.util.List;

final class TxDiagnosticFixtures {
    private TxDiagnosticFixtures() {}

    /**
     * Through TxDiagnosticAnalyzer.analyze, the first marker indexes come out as verified TX 2,
     * detach 3, meter failure 6, speaker 9 with preferred=yes, CAT RX failure 11, reattach 12 and
     * recovery 15. With the not-counted line at 5, this gives USB_DETACH, all seven findings and a
     * true correctlyClassifiedUsbDetach. The watchdog RX line at 8 matches no marker.
     */
    static List<String> motoAndroid16UsbDetachDuringTx() {
        return Arrays.asList(
                "04:21:00.352Z Radio state: TX_RESERVED -> TX_ACTIVE (QSO TX DXCALL MYCALL GRID)",
                "04:21:00.360Z CAT TX: writing TX;",
                "04:21:00.362Z CAT TX: TX state verified in 2ms",
                "04:21:03.314Z USB detached: 1155:41804:/dev/bus/usb/001/002",
                "04:21:03.326Z Radio state: TX_ACTIVE -> DISCONNECTED",
                "04:21:14.232Z QSO TX not counted: reason='CAT meter polling failed during TX'",
                "TX meter read failed: CAT write failed after retries: wrote -1 of 6 bytes.",
                "TX meter read failed: CAT write failed after retries: wrote -1 of 6 bytes.",
                "TX watchdog RX failed: CAT write failed after retries: wrote -1 of 3 bytes.",
                "TX audio: samples=484352 rate=48000 routed=3 built-in speaker moto g power - 2026 preferred=yes",
                "QSO state unchanged: aborted TX was not counted as sent.",
                "CAT RX failed: CAT write failed after retries: wrote -1 of 6 bytes.",
                "04:21:16.262Z USB attached: VID 0x0483 PID 0xa34c /dev/bus/usb/001/002",
                "04:21:16.366Z Radio state: DISCONNECTED -> DISCONNECTED (TX audio ok selected 109 USB device QMX Transceiver)",
                "04:21:16.427Z Radio state: DISCONNECTED -> DISCONNECTED (RX audio ok selected 114 USB device QMX Transceiver)",
                "04:21:16.828Z Radio state: DISCONNECTED -> RX (CAT initialization verified)");
    }
}
