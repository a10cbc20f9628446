package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One segment of a lock-free list of fixed-size slot arrays (the channel buffer, the semaphore
 * queue). A segment leaves the list once every slot is cleaned and no pointer refers to it any
 * more; the last segment always stays, so the list never loses its tail.
 */
public abstract class ListHead extends ListNode {
    /** Pointers count in the high bits, above this shift; cleaned slots in the low bits. */
    public static final int POINTERS_SHIFT = 16;

    public final long id;
    public final AtomicInteger cleanedAndPointers;

    public ListHead(long id, ListHead prev, int pointers) {
        super(prev);
        this.id = id;
        this.cleanedAndPointers = new AtomicInteger(pointers << POINTERS_SHIFT);
    }

    /** How many slots this segment holds. */
    public abstract int numberOfSlots();

    /**
     * A waiter in slot index was cancelled: the segment marks the slot and counts it cleaned.
     */
    public abstract void tryResolve(int index, Composable context);

    @Override
    public boolean isRemoved() {
        return cleanedAndPointers.get() == numberOfSlots() && getNext() != null;
    }

    /**
     * Adds a pointer to this segment unless it is already removed; false tells the caller to move
     * on to the next segment.
     */
    public final boolean tryIncPointers() {
        while (true) {
            int current = cleanedAndPointers.get();
            if (current == numberOfSlots() && getNext() != null) {
                return false;
            }
            if (cleanedAndPointers.compareAndSet(current, current + (1 << POINTERS_SHIFT))) {
                return true;
            }
        }
    }

    /** Drops a pointer; true when that left the segment removable. */
    public final boolean decPointers() {
        return cleanedAndPointers.addAndGet(-(1 << POINTERS_SHIFT)) == numberOfSlots() && getNext() != null;
    }

    /** Counts one more cleaned slot and unlinks the segment once all of them are. */
    public final void onSlotCleaned() {
        if (cleanedAndPointers.incrementAndGet() == numberOfSlots()) {
            unlink();
        }
    }
}
