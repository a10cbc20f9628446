/*
 * Immutable time slot with an index, start and end times, and an optional active flag, operator
 * and channel. Every constructor ends in the six-argument one, which writes start and end to both
 * field pairs, so startMillis always equals start and endMillis always equals end.
 */
package unnamed;

public final class TimeSlot {
    public final long startMillis;
    public final long endMillis;
    public final int index;
    public final boolean active;
    public final OperatorId operator;
    public final long start;
    public final long end;
    public final ChannelInfo channel;

    public TimeSlot(int index, long startMillis, long endMillis) {
        this(false, index, null, startMillis, endMillis, null);
    }

    /** The QSO recorder's slot: whether a QSO is active in it, its parity and its channel. */
    public TimeSlot(boolean active, int index, OperatorId operator, long start, long end, ChannelInfo channel) {
        this.active = active;
        this.index = index;
        this.operator = operator;
        this.start = start;
        this.end = end;
        this.channel = channel;
        this.startMillis = start;
        this.endMillis = end;
    }

    /**
     * Both times must be positive and the index non-negative.
     */
    public boolean isValid() {
        return this.startMillis > 0L && this.endMillis > 0L && this.index >= 0;
    }

    /**
     * frequencyKhz becomes index, and the two longs become start and end.
     */
    public TimeSlot(long firstIndex, long secondIndex, int frequencyKhz) {
        this(false, frequencyKhz, null, firstIndex, secondIndex, null);
    }
}
