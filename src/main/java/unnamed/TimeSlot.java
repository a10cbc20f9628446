package unnamed;

public final class TimeSlot {
    public final long startMillis;
    public final long endMillis;
    public final int index;

    public TimeSlot(int index, long startMillis, long endMillis) {
        this.index = index;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    /**
     * A start or end of zero or below, or a negative index, is invalid. Start after end is not
     * checked.
     */
    public boolean isValid() {
        return this.startMillis > 0L && this.endMillis > 0L && this.index >= 0;
    }

    /**
     * The index comes last here and first in the other constructor.
     */
    public TimeSlot(long firstIndex, long secondIndex, int frequencyKhz) {
        this.startMillis = firstIndex;
        this.endMillis = secondIndex;
        this.index = frequencyKhz;
    }
}
