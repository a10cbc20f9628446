package app.belleto.app;

/**
 * The armed receive boundary following a transmission. It is absent
 * (boundary -1) until the first arm.
 */
final class PostTxReceiveWindow {
    private static final long EXPIRY_GRACE_MILLIS = 5_000L;

    private long boundaryMillis = -1L;
    private DigitalMode mode;

    synchronized long arm(DigitalMode scheduledMode,
                          long transmitSlotStartMillis) {
        // Invalid input returns -1 and leaves any previous arm untouched.
        if (scheduledMode == null || transmitSlotStartMillis < 0L) return -1L;
        mode = scheduledMode;
        // The boundary is one slot after the TX slot start: a start of 15000 with slotMillis 15000
        // gives 30000.
        boundaryMillis = transmitSlotStartMillis + scheduledMode.slotMillis;
        return boundaryMillis;
    }

    synchronized long boundaryMillis() {
        return boundaryMillis;
    }

    synchronized DigitalMode mode() {
        return mode;
    }

    /**
     * Active only for the exact mode and boundary it was armed with, until one
     * slot plus a grace period after the boundary.
     */
    synchronized boolean isActive(DigitalMode scheduledMode,
                                  long windowBoundaryMillis,
                                  long nowMillis) {
        // With boundary 30000 and slotMillis 15000, the window stays active through 50000 (15000
        // ms slot plus 5000 ms grace).
        return scheduledMode != null
                && mode == scheduledMode
                && windowBoundaryMillis >= 0L
                && boundaryMillis == windowBoundaryMillis
                && nowMillis <= boundaryMillis
                        + scheduledMode.slotMillis + EXPIRY_GRACE_MILLIS;
    }

    /**
     * Consumes the window only when the caller observed the same boundary, so a
     * stale caller cannot clear a newer arm.
     */
    synchronized boolean clear(long windowBoundaryMillis) {
        if (boundaryMillis != windowBoundaryMillis) return false;
        reset();
        return true;
    }

    synchronized void reset() {
        boundaryMillis = -1L;
        mode = null;
    }
}
