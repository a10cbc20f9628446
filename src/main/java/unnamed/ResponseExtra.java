package unnamed;

/**
 * What a CQ response request carries about our own transmit slot: the index of the slot (even or
 * odd period) the answer would be sent in, which the response applier hands to the auto-sequencer.
 */
public final class ResponseExtra {
    public final int slotIndex;

    public ResponseExtra(int slotIndex) {
        this.slotIndex = slotIndex;
    }
}
