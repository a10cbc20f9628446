package unnamed;

import java.util.Objects;

/**
 * The operating context a hunt decision was taken in: the queue's slot start, the FT mode, the
 * clock's current window, the time and the TX slot. Two contexts are equal when the mode, the TX
 * slot and the band and mode of the window match, which is how the hunter tells that nothing
 * changed since it started: the window, its time and the slot start move on with every decode.
 */
public final class OperatingContext {
    public final long slotStart;
    public final FtMode mode;
    public final SpotWindow filter;
    public final long currentTimeMillis;
    public final int slot;

    public OperatingContext(long slotStart, FtMode mode, SpotWindow filter, long currentTimeMillis, int slot) {
        this.slotStart = slotStart;
        this.mode = mode;
        this.filter = filter;
        this.currentTimeMillis = currentTimeMillis;
        this.slot = slot;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OperatingContext)) {
            return false;
        }
        OperatingContext that = (OperatingContext) other;
        return mode == that.mode && slot == that.slot
                && (filter == null ? null : filter.band) == (that.filter == null ? null : that.filter.band)
                && (filter == null ? null : filter.mode) == (that.filter == null ? null : that.filter.mode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mode, slot, filter == null ? null : filter.band, filter == null ? null : filter.mode);
    }

    @Override
    public String toString() {
        return "OperatingContext(slotStart=" + slotStart + ", mode=" + mode + ", filter=" + filter
                + ", time=" + currentTimeMillis + ", slot=" + slot + ")";
    }
}
