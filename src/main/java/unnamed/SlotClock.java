package unnamed;

/**
 * The process-wide clock of the FT8/FT4 transmit slots. There is one for the whole process, so
 * every screen and service that asks the bridge for it (MainActivityBridge.getSlotClock) shares
 * the same instance.
 */
public final class SlotClock {
    private static final SlotClock INSTANCE = new SlotClock();

    private SlotClock() {
    }

    public static SlotClock instance() {
        return INSTANCE;
    }

    /** The start of the mode's slot that holds timeMillis; slots are counted from the epoch. */
    public long slotStart(long timeMillis, FtMode mode) {
        return timeMillis - Math.floorMod(timeMillis, mode.slotMs);
    }

    /** The first slot boundary of the mode after timeMillis: where the next slot begins. */
    public long nextBoundary(long timeMillis, FtMode mode) {
        return slotStart(timeMillis, mode) + mode.slotMs;
    }
}
