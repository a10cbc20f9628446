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
}
