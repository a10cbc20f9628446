/*
 * Picks the start time of the next transmit slot for an operator. Each constant computes a slot
 * its own way, and resolveSlot applies the routine rule and moves past a queued contact's start.
 */
package unnamed;

public enum TimeSlotMode {
    ROUTINE {
        @Override
        public long computeSlot(FtMode mode, OperatorId operator, long time) {
            return BelletoUtils.alignToParity(mode, operator, time);
        }
    },
    OPERATOR_SELECTION {
        @Override
        public long computeSlot(FtMode mode, OperatorId operator, long time) {
            long slot = BelletoUtils.floorToSlot(time, mode);
            // Keeps the current slot only if its index parity matches the operator and time is at
            // most slot + duration - 1 - 150. With a duration of 1000 and slot 5000, time 5849
            // keeps it and 5850 moves on.
            if (BelletoUtils.parityOf(Math.floorDiv(slot, mode.slotMs)) == operator
                    && time <= slot
                    + (this == OPERATOR_SELECTION ? mode.getDurationMs() - 1L
                    : BelletoUtils.getSlotHalfWindow(mode)) - triggerMarginMs(this)) {
                return slot;
            }
            return BelletoUtils.nextSlotWithParity(mode, operator, time);
        }
    };

    public abstract long computeSlot(FtMode mode, OperatorId operator, long time);

    // Always starts from the routine slot; a queued contact pushes it past its start time.
    public static long resolveSlot(FtMode mode, OperatorId operator, long time, PreparedQso queued) {
        long computedSlot = ROUTINE.computeSlot(mode, operator, time);
        // Otherwise the search restarts from the later of the current time and the queued start
        // time.
        if (queued == null || computedSlot > queued.startTime) {
            return computedSlot;
        }
        return BelletoUtils.nextSlotWithParity(mode, operator, Math.max(time, queued.startTime));
    }

    private static long triggerMarginMs(TimeSlotMode mode) {
        return mode == OPERATOR_SELECTION ? 150L : 400L;
    }
}
