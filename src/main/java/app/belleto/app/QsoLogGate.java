/*
 * Guards against logging one contact twice by tracking a single active callsign and whether its
 * completion has already been claimed. After begin, the first matching claim succeeds and later
 * ones fail until release or another begin. All methods synchronize on the instance, and callsigns
 * are compared after trimming and upper-casing.
 */
package app.belleto.app;

import java.util.Locale;

final class QsoLogGate {
    private boolean completionClaimed;
    private String activeCallsign = "";

    synchronized void begin(String callsign) {
        activeCallsign = normalize(callsign);
        completionClaimed = false;
    }

    synchronized boolean claim(String callsign) {
        String normalized = normalize(callsign);
        // Fails for a blank callsign, a different callsign or an earlier claim, so exactly one
        // caller per begin gets true.
        if (normalized.isEmpty() || !normalized.equals(activeCallsign) || completionClaimed) {
            return false;
        }
        completionClaimed = true;
        return true;
    }

    synchronized boolean isPending(String callsign) {
        String normalized = normalize(callsign);
        return !normalized.isEmpty()
                && normalized.equals(activeCallsign)
                && !completionClaimed;
    }

    synchronized boolean isClaimed(String callsign) {
        String normalized = normalize(callsign);
        return !normalized.isEmpty()
                && normalized.equals(activeCallsign)
                && completionClaimed;
    }

    /**
     * Only the active callsign resets the claim; any other callsign is ignored.
     */
    synchronized void release(String callsign) {
        if (normalize(callsign).equals(activeCallsign)) {
            completionClaimed = false;
        }
    }

    /**
     * Once cleared, claim and isPending fail for every callsign until the next begin.
     */
    synchronized void clear() {
        activeCallsign = "";
        completionClaimed = false;
    }

    private static String normalize(String callsign) {
        return callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
    }
}
