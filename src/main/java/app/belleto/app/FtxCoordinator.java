/*
 * Works out transmit and receive slot timing for a digital mode, measured on the app clock. Slot
 * boundaries come from `ModeTiming`, and in-slot offsets come from `DigitalMode`. `playbackWindow`
 * clips one slot's waveform to the current time. `elapsedWindow` then turns that window into
 * elapsed-clock deadlines by reading both clocks at the same moment. `progressWindowStart` maps a
 * window start onto the system clock.
 */
package app.belleto.app;

import java.util.function.LongSupplier;

final class FtxCoordinator {
    private final LongSupplier appClock;
    private final LongSupplier elapsedClock;
    private final LongSupplier systemClock;
    private final long audioDrainGraceMillis;

    FtxCoordinator(LongSupplier appClock, LongSupplier elapsedClock,
                   LongSupplier systemClock, long audioDrainGraceMillis) {
        this.appClock = appClock;
        this.elapsedClock = elapsedClock;
        this.systemClock = systemClock;
        this.audioDrainGraceMillis = audioDrainGraceMillis;
    }

    long transmitSlotStart(DigitalMode mode, SlotParity parity, long nowMillis) {
        return ModeTiming.transmitSlotBoundary(mode, parity, nowMillis, 400L);
    }

    long receiveSlotStart(DigitalMode mode, long nowMillis) {
        return ModeTiming.receiveSlotBoundary(mode, nowMillis);
    }

    long currentSlotStart(DigitalMode mode, long nowMillis) {
        return ModeTiming.currentSlotBoundary(mode, nowMillis);
    }

    long nextSlotStart(DigitalMode mode, long nowMillis) {
        return ModeTiming.nextSlotBoundary(mode, nowMillis);
    }

    long nextSlotStart(DigitalMode mode, SlotParity parity, long nowMillis) {
        return ModeTiming.nextSlotBoundary(mode, parity, nowMillis);
    }

    /**
     * Each decision offset is capped at the slot length, so the deadline never falls in the next
     * slot.
     */
    long decodeDecisionOffset(DigitalMode mode) {
        return Math.min(mode.slotMillis, mode.decodeDecisionMillis);
    }

    long lateDecodeDecisionOffset(DigitalMode mode) {
        return Math.min(mode.slotMillis, mode.lateDecodeMillis());
    }

    long receiveOnlyLateDecodeDecisionOffset(DigitalMode mode) {
        return Math.min(mode.slotMillis, mode.receiveOnlyLateDecodeMillis());
    }

    long txActiveStartOffset(DigitalMode mode) {
        return mode.txWaveformStartMillis();
    }

    long txActiveEndOffset(DigitalMode mode) {
        return mode.txWaveformEndMillis();
    }

    TxPlaybackWindow playbackWindow(DigitalMode mode, long slotStart, long nowAppClock) {
        final long startAt = slotStart + txActiveStartOffset(mode);
        final long endAt = slotStart + txActiveEndOffset(mode);
        final long usefulEnd = slotStart +
                ModeTiming.usefulLateTransmitStartOffsetMillis(mode);
        // Too late for a useful transmission: report a window with nothing left to play.
        if (nowAppClock > usefulEnd || nowAppClock >= endAt) {
            // The play-at time is now and the remaining length is zero, so the late offset alone
            // records how far into the slot the request came.
            return new TxPlaybackWindow(slotStart, nowAppClock, endAt,
                    nowAppClock - slotStart, 0L);
        }
        // A caller that is early waits for the waveform start; a late caller starts now and the
        // head of the waveform is cut. Example for FT8 at slotStart + 1,200, while still in the
        // useful window: late offset 1,200 and 13,140 − 1,200 = 11,940 ms left.
        final long effectiveStartAt = Math.max(startAt, nowAppClock);
        final long lateOffset = effectiveStartAt - slotStart;
        final long trimmed = endAt - effectiveStartAt;
        return new TxPlaybackWindow(slotStart, effectiveStartAt, endAt,
                lateOffset, trimmed);
    }

    TxElapsedWindow elapsedWindow(TxPlaybackWindow playbackWindow) {
        final long appNow = appClock.getAsLong();
        final long elapsedNow = elapsedClock.getAsLong();
        // Each app-clock instant is shifted by the difference between the two clocks at this
        // moment. Example: appNow 1,000, elapsedNow 50,000 and playAt 1,500 give 50,500. The end
        // deadline also gets the audio drain grace, so buffered audio can finish playing.
        return new TxElapsedWindow(
                elapsedNow + playbackWindow.playAtMillis - appNow,
                elapsedNow + playbackWindow.activeEndMillis +
                        audioDrainGraceMillis - appNow);
    }

    long progressWindowStart(long utcWindowStartMillis) {
        // Lateness is how far the app clock has passed the window start, clamped at zero.
        // Subtracting it from the system clock places the start at the matching system time; a
        // window that starts in the future just gives the current system time.
        final long lateness = Math.max(0L,
                appClock.getAsLong() - utcWindowStartMillis);
        return systemClock.getAsLong() - lateness;
    }

    void sleepUntil(long appClockMillis) throws InterruptedException {
        long remaining;
        // The app clock is read again on every pass, and each sleep is capped at 20 ms, so changes
        // to the clock are followed closely. A target already in the past returns at once, and an
        // interrupt is passed on to the caller.
        while ((remaining = appClockMillis - appClock.getAsLong()) > 0L) {
            Thread.sleep(Math.min(remaining, 20L));
        }
    }
}
