/*
 * Holds one segment of a linked list of slot arrays, each with SemaphoreConstants.segmentSize
 * atomically updated slots and linked to an earlier segment through ListHead. Cancelling a slot
 * stores the cancelled state and then notifies the inherited cleanup bookkeeping.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SemaphoreSegment extends ListHead {

    public final AtomicReferenceArray slots;

    public SemaphoreSegment(long id, SemaphoreSegment previous, int pointers) {
        super(id, previous, pointers);
        this.slots = new AtomicReferenceArray(SemaphoreConstants.segmentSize);
    }

    @Override
    public final int numberOfSlots() {
        return SemaphoreConstants.segmentSize;
    }

    @Override
    public final void tryResolve(int index, Composable context) {
        // The slot is marked cancelled before onSlotCleaned runs, so that bookkeeping already sees
        // the mark. The context argument is not read.
        this.slots.set(index, SemaphoreConstants.cancelledState);
        onSlotCleaned();
    }

    @Override
    public final String toString() {
        return "SemaphoreSegment[id=" + this.id + ", hashCode=" + hashCode() + "]";
    }
}
