/*
 * Stores one segment of a channel's cells in one atomic array, with each slot's item and state
 * side by side. tryResolve cancels a waiter parked in a slot. It swaps the slot's state to an
 * interrupted marker through the retrying CAS in compareAndSetState, clears the item, and for a
 * receiver reports the slot's global index to the owning channel.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class ChunkNode
extends ListHead {
    // Each slot takes two cells: the item at 2 * slot and its state at 2 * slot + 1
    public final AtomicReferenceArray slots = new AtomicReferenceArray(ChannelSentinels.SEGMENT_SIZE * 2);
    public final BufferedChannel owner;

    public ChunkNode(long id, ChunkNode previous, BufferedChannel owner, int pointers) {
        super(id, previous, pointers);
        this.owner = owner;
    }

    @Override
    public final int numberOfSlots() {
        return ChannelSentinels.SEGMENT_SIZE;
    }

    /**
     * The index encodes the side: a value at or above the segment size names a sender in slot
     * index minus segment size, and a lower value names a receiver. The loop retries while another
     * thread is resuming the slot or the CAS loses a race. An already interrupted slot only drops
     * its item, and a buffered, received or closed slot needs nothing.
     */
    @Override
    public final void tryResolve(int index, Composable context) {
        int segmentSize = ChannelSentinels.SEGMENT_SIZE;
        boolean isSender = index >= segmentSize;
        if (isSender) {
            index -= segmentSize;
        }
        int slot = index;
        int itemIndex = slot * 2;
        this.slots.get(itemIndex);
        while (true) {
            Object state = this.getState(slot);
            BufferedChannel owner = this.owner;
            if (!(state instanceof Waiter)) {
                if (!(state instanceof WaiterHolder)) {
                    if (state == ChannelSentinels.INTERRUPTED_SEND || state == ChannelSentinels.INTERRUPTED_RCV) {
                        this.setItem(slot, null);
                        if (!isSender) return;
                        owner.getClass();
                        return;
                    }
                    if (state == ChannelSentinels.RESUMING_BY_EB || state == ChannelSentinels.RESUMING_BY_RCV) continue;
                    if (state == ChannelSentinels.BUFFERED || state == ChannelSentinels.DONE_RCV || state == ChannelSentinels.CHANNEL_CLOSED) {
                        return;
                    }
                    SpotClient.raiseStateWithValue(state, "unexpected state: ");
                    return;
                }
            }
            boolean cancelSender = isSender;
            Object interrupted = cancelSender ? ChannelSentinels.INTERRUPTED_SEND : ChannelSentinels.INTERRUPTED_RCV;
            if (!this.compareAndSetState(slot, state, interrupted)) continue;
            this.setItem(slot, null);
            // Only a cancelled receiver reaches onCancelledRequest; both sides mark the slot
            // cleaned.
            this.finishSlot(slot, cancelSender ^ true);
            if (cancelSender) {
                owner.getClass();
            }
            return;
        }
    }

    public final boolean compareAndSetState(int slot, Object expected, Object value) {
        int stateIndex = slot * 2 + 1;
        // A failed CAS is retried only while the cell still holds expected, which covers a
        // spurious failure. Any other value means another thread changed the cell, and the call
        // returns false.
        while (!this.slots.compareAndSet(stateIndex, expected, value)) {
            if (this.slots.get(stateIndex) == expected) continue;
            return false;
        }
        return true;
    }

    public final Object getState(int slot) {
        return this.slots.get(slot * 2 + 1);
    }

    public final void finishSlot(int slot, boolean notifyOwner) {
        if (notifyOwner) {
            BufferedChannel owner = this.owner;
            owner.getClass();
            // The global index is slot plus id times segment size, computed in long so a large id
            // cannot overflow int; with a segment size of 32, id 3 and slot 5 give 101.
            owner.onCancelledRequest((long)slot + ((long)this.id * (long)ChannelSentinels.SEGMENT_SIZE));
        }
        this.onSlotCleaned();
    }

    public final void setItem(int slot, Object item) {
        this.slots.set(slot * 2, item);
    }

    public final void setState(int slot, Object state) {
        this.slots.set(slot * 2 + 1, state);
    }
}
