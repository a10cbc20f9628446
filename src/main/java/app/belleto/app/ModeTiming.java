package app.belleto.app;

/**
 * Slot arithmetic on epoch milliseconds. Boundaries are multiples of mode.slotMillis, and a slot's
 * parity is the parity of its index.
 */
final class ModeTiming {
    static final long ROUTINE_TX_COMMIT_GUARD_MILLIS = 400L;

    private ModeTiming() {
    }

    static long currentSlotBoundary(DigitalMode mode, long nowMillis) {
        // floorDiv rounds toward negative infinity, so times before the epoch still map to the
        // boundary at or before them. For example, with a 15000 ms slot, 31000 maps to 30000.
        return Math.floorDiv(nowMillis, mode.slotMillis) * mode.slotMillis;
    }

    static long nextSlotBoundary(DigitalMode mode, long nowMillis) {
        return (Math.floorDiv(nowMillis, mode.slotMillis) + 1L) * mode.slotMillis;
    }

    /**
     * Returns a boundary strictly after nowMillis with the requested parity. A boundary equal to
     * nowMillis is skipped. Parity alternates, so the loop runs at most once.
     */
    static long nextSlotBoundary(DigitalMode mode, SlotParity desiredSlot, long nowMillis) {
        long slotIndex = Math.floorDiv(nowMillis, mode.slotMillis);
        long candidate = slotIndex * mode.slotMillis;
        if (candidate <= nowMillis) {
            slotIndex++;
            candidate += mode.slotMillis;
        }
        while (slotParity(slotIndex) != desiredSlot) {
            slotIndex++;
            candidate += mode.slotMillis;
        }
        return candidate;
    }

    static long receiveSlotBoundary(DigitalMode mode, long nowMillis) {
        long currentBoundary = currentSlotBoundary(mode, nowMillis);
        long lateMillis = nowMillis - currentBoundary;
        // Up to decodeDecisionMillis past a boundary, the slot that just started is still the
        // receive slot. After that point, the next slot is.
        if (lateMillis <= mode.decodeDecisionMillis) {
            return currentBoundary;
        }
        return currentBoundary + mode.slotMillis;
    }

    /**
     * Latest offset into a slot at which a transmission may still
     * start: three quarters of the slot length.
     */
    static long lateTransmitStartOffsetMillis(DigitalMode mode) {
        return mode.slotMillis * 3L / 4L;
    }

    /**
     * The late start offset, capped by the mode's own limit for a
     * late start that is still useful.
     */
    static long usefulLateTransmitStartOffsetMillis(DigitalMode mode) {
        return Math.min(lateTransmitStartOffsetMillis(mode),
                mode.usefulLateTransmitStartMillis());
    }

    static long transmitSlotBoundary(DigitalMode mode,
                                     SlotParity desiredSlot,
                                     long nowMillis,
                                     long prepareLeadMillis) {
        long currentStart = currentSlotBoundary(mode, nowMillis);
        SlotParity currentParity = slotParityAt(currentStart, mode);
        // This is the last moment the current slot can still be committed. With a 15000 ms slot
        // the late offset is 11250, so a lead of 500 gives currentStart + 10750, unless the mode's
        // own limit is smaller. A negative lead counts as zero.
        long latestCommittedStart = usefulLateTransmitStartOffsetMillis(mode)
                + currentStart
                - Math.max(0L, prepareLeadMillis);
        if (currentParity == desiredSlot && nowMillis <= latestCommittedStart) {
            return currentStart;
        }
        return nextSlotBoundary(mode, desiredSlot, nowMillis);
    }

    /**
     * A prepared boundary with the desired parity is kept while it can
     * still be committed before the useful late-start limit; otherwise
     * it is replaced by the next matching slot.
     */
    static long refreshPreparedTransmitBoundary(DigitalMode mode,
                                                SlotParity desiredSlot,
                                                long preparedStartMillis,
                                                long nowMillis,
                                                long prepareLeadMillis) {
        // A negative prepared start means nothing is prepared. A start with the wrong parity is
        // also recomputed from scratch.
        if (preparedStartMillis >= 0L
                && slotParityAt(preparedStartMillis, mode) == desiredSlot) {
            long latestReusableCommittedStart =
                    preparedStartMillis
                            + usefulLateTransmitStartOffsetMillis(mode)
                            - Math.max(0L, prepareLeadMillis);
            if (nowMillis <= latestReusableCommittedStart) {
                return preparedStartMillis;
            }
            // Once the reuse window has passed, the search starts from now, not from the prepared
            // start.
            return nextSlotBoundary(mode, desiredSlot, nowMillis);
        }
        return transmitSlotBoundary(
                mode,
                desiredSlot,
                nowMillis,
                prepareLeadMillis);
    }

    /**
     * Absolute time by which PTT must be keyed to answer in the slot
     * that follows the receive slot, allowing for the waveform start
     * offset and the PTT lead.
     */
    static long nextResponsePttDeadline(DigitalMode mode,
                                        long receiveSlotStartMillis,
                                        long pttLeadMillis) {
        // The PTT deadline falls in the slot after the receive slot, shifted by the waveform start
        // offset and moved earlier by the PTT lead.
        return receiveSlotStartMillis
                + mode.slotMillis
                + mode.txWaveformStartMillis()
                - Math.max(0L, pttLeadMillis);
    }

    /**
     * Time available for decoding, measured from the decode decision
     * point to {@link #nextResponsePttDeadline}.
     */
    static long responseDecodeBudgetMillis(DigitalMode mode, long pttLeadMillis) {
        // This equals nextResponsePttDeadline minus (receive start + decodeDecisionMillis), so it
        // does not depend on the absolute slot. It can be negative when the lead is large.
        return mode.slotMillis
                + mode.txWaveformStartMillis()
                - Math.max(0L, pttLeadMillis)
                - mode.decodeDecisionMillis;
    }

    /** Headroom required before the PTT deadline to run a targeted fallback. */
    static long targetedFallbackReserveMillis(DigitalMode mode) {
        return mode == DigitalMode.FT4 ? 600L : 900L;
    }

    /**
     * Whether enough time remains before the next response PTT deadline
     * for a targeted fallback to be useful.
     */
    static boolean canRunTargetedFallback(DigitalMode mode,
                                          long receiveSlotStartMillis,
                                          long nowMillis,
                                          long pttLeadMillis) {
        // Can be false even before the deadline once less than the reserve remains.
        return nextResponsePttDeadline(
                mode,
                receiveSlotStartMillis,
                pttLeadMillis) - nowMillis
                >= targetedFallbackReserveMillis(mode);
    }

    static SlotParity slotParityAt(long timestampMillis, DigitalMode mode) {
        long slotIndex = Math.floorDiv(timestampMillis, mode.slotMillis);
        return slotParity(slotIndex);
    }

    private static SlotParity slotParity(long slotIndex) {
        // Java's % keeps the sign, so an odd negative index gives -1. That value is not 0, so it
        // is still classed ODD.
        return slotIndex % 2L == 0 ? SlotParity.EVEN : SlotParity.ODD;
    }
}
