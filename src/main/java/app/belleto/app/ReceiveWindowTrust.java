/*
 * Wraps ReceiveWindowQuality and remembers the last FINAL window's result and capture start.
 * recentFailure uses that to report a failure that is still within a given age.
 */
package app.belleto.app;

final class ReceiveWindowTrust {
    private ReceiveWindowQuality.Result latestFinal;
    private long latestFinalWindowMillis = -1L;

    synchronized ReceiveWindowQuality.Result assess(CapturedWindow window) {
        ReceiveWindowQuality.Result result = ReceiveWindowQuality.assess(window);
        if (window != null && window.stage == DecodeStage.FINAL) {
            latestFinal = result;
            latestFinalWindowMillis = window.captureStartMillis;
        }
        return result;
    }

    /**
     * Only FINAL windows that passed assessment qualify.
     */
    static boolean absenceDecisionEligible(CapturedWindow window, ReceiveWindowQuality.Result result) {
        return window != null
                && window.stage == DecodeStage.FINAL
                && result != null
                && result.qualified;
    }

    synchronized ReceiveWindowQuality.Result recentFailure(long nowMillis, long ttlMillis) {
        // Nothing is reported after a pass or before any FINAL window, or when the capture start
        // is zero or negative.
        if (latestFinal == null || latestFinal.qualified || latestFinalWindowMillis <= 0L) {
            return null;
        }
        // A window stamped after nowMillis counts as age zero; a negative TTL acts as zero.
        long age = Math.max(0L, nowMillis - latestFinalWindowMillis);
        return age <= Math.max(0L, ttlMillis) ? latestFinal : null;
    }
}
