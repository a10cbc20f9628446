package unnamed;

/**
 * The TX window currently selected for transmitting: its mode key and the start of its slot. A
 * transmit certified for another start (or another mode) is stale and re-arms instead of keying.
 * Until a window is selected the start is -1, which no certified slot matches.
 */
public final class DecodeSlotState {
    public volatile CacheKey3 slotStart = new CacheKey3(null, -1L);

    /** Records the newly selected window; a later certification check compares against it. */
    public void select(OperatorId mode, long slotStartMillis) {
        slotStart = new CacheKey3(mode, slotStartMillis);
    }
}
