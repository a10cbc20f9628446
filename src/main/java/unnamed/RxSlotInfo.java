package unnamed;

/** The still-open part of a transmit window: where it starts and how long it lasts, in ms. */
public final class RxSlotInfo {
    public final long startTime;
    /** Zero once the window has closed. */
    public final long slotLength;

    public RxSlotInfo(long startTime, long slotLength) {
        this.startTime = startTime;
        this.slotLength = slotLength;
    }
}
