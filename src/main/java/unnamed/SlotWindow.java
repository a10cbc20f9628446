package unnamed;

/**
 * A transmit permit for one slot: the mode, the slot's start (UTC ms), the earliest and latest
 * moments the transmission may begin with their midpoint, the window [start, end] it may run in,
 * and the PTT margin allowed before the audio.
 */
public final class SlotWindow {
    public final FtMode mode;
    public final long slot;
    public final long earliest;
    public final long latest;
    public final long midpoint;
    public final long start;
    public final long end;
    // Nothing may be keyed after this moment.
    public final long deadline;
    public final long pttMarginMs;

    public SlotWindow(FtMode mode, long slotStartMillisUtc, long earliest, long latest, long midpoint,
                      long start, long end, long pttMarginMs) {
        this.mode = mode;
        this.slot = slotStartMillisUtc;
        this.earliest = earliest;
        this.latest = latest;
        this.midpoint = midpoint;
        this.start = start;
        this.end = end;
        this.deadline = end;
        this.pttMarginMs = pttMarginMs;
    }

    /**
     * The part of the window still open at now: it starts at the window's start, or at now once
     * that has passed, and its length is zero when the window has closed.
     */
    public RxSlotInfo slotFor(long now) {
        long begin = Math.max(now, start);
        return new RxSlotInfo(begin, Math.max(0L, end - begin));
    }
}
