/*
 * Key for a decode slot made of mode, time, slot number and frequency, with an ordering, a string
 * form and value equality. The ordering compares time first, then mode name, then frequency, then
 * slot. toKey lists the fields in that same order.
 */
package unnamed;

public final class SlotKey3 implements Comparable {
    public final FtMode mode;
    public final long time;
    public final int slot;
    public final long frequency;

    public SlotKey3(final FtMode mode, final long time, final int slot, final long frequency) {
        this.mode = mode;
        this.time = time;
        this.slot = slot;
        this.frequency = frequency;
    }

    public final int compareWith(final SlotKey3 slotKey3) {
        int compareWith;
        // A null argument sorts before this key: the method returns 1 instead of throwing.
        if (slotKey3 == null) {
            compareWith = 1;
        }
        else {
            final int compare = Long.compare(this.time, slotKey3.time);
            if (compare != 0) {
                compareWith = compare;
            }
            else {
                // Modes are compared by name rather than by declaration order, so ties on time are
                // broken alphabetically by mode.
                final int compareTo = this.mode.name().compareTo(slotKey3.mode.name());
                if (compareTo != 0) {
                    compareWith = compareTo;
                }
                else {
                    final int compare2 = Long.compare(this.frequency, slotKey3.frequency);
                    if (compare2 != 0) {
                        compareWith = compare2;
                    }
                    else {
                        compareWith = Integer.compare(this.slot, slotKey3.slot);
                    }
                }
            }
        }
        return compareWith;
    }

    public final String toKey() {
        // A key with a mode named M, time 1000, frequency 14074000 and slot 1 gives
        // "M:1000:14074000:1".
        return this.mode.name() + ":" + this.time + ":" + this.frequency + ":" + this.slot;
    }

    @Override
    public final int compareTo(final Object o) {
        return this.compareWith((SlotKey3)o);
    }

    @Override
    public final boolean equals(final Object o) {
        boolean b = false;
        if ((o instanceof SlotKey3) && this.mode == ((SlotKey3)o).mode && this.time == ((SlotKey3)o).time && this.slot == ((SlotKey3)o).slot && this.frequency == ((SlotKey3)o).frequency) {
            b = true;
        }
        return b;
    }

    @Override
    public final int hashCode() {
        // The hash mixes mode, time, slot and frequency, which are the fields equals checks. In
        // equals, mode is compared by identity.
        final int withMode = this.mode.hashCode() * 31;
        final int withSlot = (RadioUtil.hashCombine(this.time, withMode, 31) + this.slot) * 31;
        return Long.hashCode(this.frequency) + withSlot;
    }
}
