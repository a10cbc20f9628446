/*
 * Remembers the mode and window start of the last CQ transmission so a later receive window can be
 * recognized as the one right after it, and computes when decodes from that reply window should be
 * ready. arm records, isResponseWindow tests and consume clears the state, with -1 marking nothing
 * armed.
 */
package app.belleto.app;

final class ActivatorAutoStartGate {
    private DigitalMode cqMode;
    private long cqTransmitWindowMillis = -1L;

    synchronized void arm(DigitalMode mode, long transmitWindowMillis) {
        cqMode = mode;
        cqTransmitWindowMillis = transmitWindowMillis;
    }

    synchronized boolean isResponseWindow(DigitalMode mode, long receiveWindowMillis) {
        if (cqMode == null || mode != cqMode || cqTransmitWindowMillis < 0) return false;
        long expected = cqTransmitWindowMillis + mode.slotMillis;
        // The receive window must start one slot after the CQ window, allowing 5 ms either way.
        return Math.abs(receiveWindowMillis - expected) <= 5;
    }

    synchronized long cqTransmitWindowMillis() {
        return cqTransmitWindowMillis;
    }

    static long responseDecodeReadyMillis(DigitalMode mode, long cqTransmitWindowMillis,
                                          long settleMillis) {
        if (mode == null || cqTransmitWindowMillis < 0) return -1L;
        // The ready time is the end of the reply slot plus the decode decision delay, capped at
        // one slot, plus any non-negative settle time.
        return cqTransmitWindowMillis + mode.slotMillis
                + Math.min(mode.slotMillis, mode.decodeDecisionMillis)
                + Math.max(0L, settleMillis);
    }

    synchronized void consume() {
        cqMode = null;
        cqTransmitWindowMillis = -1L;
    }
}
