/*
 * Combines eight separate conditions into one check that must all hold before an automated QSO
 * transmission starts. Any single blocking flag or missing readiness returns false.
 */
package app.belleto.app;

/** Pure eligibility checks for starting or continuing an automated QSO transmission. */
final class QsoAutoTransmitPolicy {
    private QsoAutoTransmitPolicy() { }

    static boolean canStart(boolean appForeground, boolean operatorTxHeld,
                            boolean swrStartBlocked, boolean transmitterBusy,
                            boolean slotTxAlreadyActive, boolean externalTxReserved,
                            boolean activeQsoTargetAvailable, boolean radioReady) {
        // Every argument is already evaluated, so the order does not change the result; one
        // failing condition vetoes the start.
        return appForeground
                && !operatorTxHeld
                && !swrStartBlocked
                && !transmitterBusy
                && !slotTxAlreadyActive
                && !externalTxReserved
                && activeQsoTargetAvailable
                && radioReady;
    }
}
