/*
 * Scans a list of log lines for fixed marker substrings and records which markers appear, keeping
 * the index of the first occurrence for most of them. It then compares those indexes to work out
 * ordering facts, such as failures that came after a USB detach or recovery that came after a
 * reattach. From these it sets a root-cause label and appends findings in a fixed order. Analysis
 * carries all results, and correctlyClassifiedUsbDetach checks that a complete USB-detach
 * classification was reached.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.List;

final class TxDiagnosticAnalyzer {
    private TxDiagnosticAnalyzer() {}

    /**
     * A null list returns an empty Analysis with rootCause UNKNOWN and no findings. A null element
     * is read as an empty string, so it matches nothing. Matching is case-sensitive and by
     * substring, and one line can set several flags.
     */
    static Analysis analyze(List<String> lines) {
        Analysis result = new Analysis();
        if (lines == null) {
            return result;
        }
        // First line index of each marker, or -1 when the marker is absent.
        int catTxVerifiedIndex = -1;
        int usbDetachedIndex = -1;
        int meterFailureIndex = -1;
        int speakerIndex = -1;
        int catRxFailureIndex = -1;
        int reattachedIndex = -1;
        int recoveredRxIndex = -1;
        int parserIndex = 0;
        while (parserIndex < lines.size()) {
            String line = lines.get(parserIndex) == null ? "" : lines.get(parserIndex);
            if (line.contains("CAT TX: TX state verified")) {
                result.catTxVerified = true;
                // Only the first occurrence is kept, so repeated markers later in the log never
                // move the comparison points used below.
                if (catTxVerifiedIndex < 0) catTxVerifiedIndex = parserIndex;
            }
            if (line.contains("USB detached:")) {
                result.usbDetached = true;
                if (usbDetachedIndex < 0) usbDetachedIndex = parserIndex;
            }
            if (line.contains("TX meter read failed:")) {
                if (meterFailureIndex < 0) meterFailureIndex = parserIndex;
            }
            if (line.contains("routed=3 built-in speaker")) {
                result.speakerFallback = true;
                if (speakerIndex < 0) speakerIndex = parserIndex;
                // stickyPreferredFlag needs both substrings on the same line; a preferred=yes on
                // any other line is ignored.
                if (line.contains("preferred=yes")) result.stickyPreferredFlag = true;
            }
            if (line.contains("CAT RX failed:")) {
                if (catRxFailureIndex < 0) catRxFailureIndex = parserIndex;
            }
            // Either phrase sets qsoNotCounted, and no index is kept, so its position relative to
            // the detach is never checked.
            if (line.contains("QSO TX not counted:")
                    || line.contains("QSO state unchanged: aborted TX was not counted")) {
                result.qsoNotCounted = true;
            }
            if (line.contains("USB attached:")) {
                result.reattached = true;
                if (reattachedIndex < 0) reattachedIndex = parserIndex;
            }
            // Either device-selection string counts, and no index is kept, so the new-ID finding
            // does not depend on coming after the reattach.
            if (line.contains("selected 109 USB device QMX")
                    || line.contains("selected 114 USB device QMX")) {
                result.newAudioIds = true;
            }
            if (line.contains("-> RX (CAT initialization verified)")) {
                result.recoveredRx = true;
                if (recoveredRxIndex < 0) recoveredRxIndex = parserIndex;
            }
            parserIndex++;
        }

        // Both comparisons are false when the failure marker is absent, because its index stays
        // -1. Example: detach at 3 and meter failure at 6 gives true.
        result.meterFailureAfterDetach = usbDetachedIndex >= 0
                && meterFailureIndex > usbDetachedIndex;
        result.catRxAttemptAfterDetach = usbDetachedIndex >= 0
                && catRxFailureIndex > usbDetachedIndex;
        // USB_DETACH is chosen only when a verified TX precedes the first detach and that detach
        // precedes any first meter failure and any speaker reroute; otherwise rootCause stays
        // UNKNOWN. Example: TX verified 2, detach 3, meter 6, speaker 9 gives USB_DETACH, but a
        // meter failure at 1 leaves UNKNOWN.
        if (catTxVerifiedIndex >= 0
                && usbDetachedIndex > catTxVerifiedIndex
                && (meterFailureIndex < 0 || usbDetachedIndex < meterFailureIndex)
                && (speakerIndex < 0 || usbDetachedIndex < speakerIndex)) {
            result.rootCause = "USB_DETACH";
        }

        if (result.usbDetached) {
            result.findings.add("USB device detached during verified TX");
        }
        if (result.speakerFallback) {
            result.findings.add("TX audio fell back to speaker");
        }
        if (result.stickyPreferredFlag) {
            result.findings.add("preferred-route flag remained true after reroute");
        }
        if (result.meterFailureAfterDetach) {
            result.findings.add("CAT meter failure was downstream of detach");
        }
        if (result.catRxAttemptAfterDetach) {
            result.findings.add("CAT RX was attempted after detach");
        }
        if (result.reattached && result.newAudioIds) {
            result.findings.add("QMX re-enumerated with new audio IDs");
        }
        // Both sides are first occurrences, so if the first recovery line comes before the first
        // reattach, no finding is added even when a later recovery follows.
        if (reattachedIndex >= 0 && recoveredRxIndex > reattachedIndex) {
            result.findings.add("radio recovered only after re-enumeration");
        }
        return result;
    }

    static final class Analysis {
        final ArrayList<String> findings = new ArrayList<>();
        String rootCause = "UNKNOWN";
        boolean usbDetached;
        boolean meterFailureAfterDetach;
        boolean catRxAttemptAfterDetach;
        boolean speakerFallback;
        boolean stickyPreferredFlag;
        boolean reattached;
        boolean newAudioIds;
        boolean recoveredRx;
        boolean catTxVerified;
        boolean qsoNotCounted;

        /**
         * True only when all five facts hold; qsoNotCounted plays no part in choosing rootCause,
         * so it is checked here separately.
         */
        boolean correctlyClassifiedUsbDetach() {
            return "USB_DETACH".equals(rootCause)
                    && catTxVerified && usbDetached && meterFailureAfterDetach && qsoNotCounted;
        }
    }
}
