package unnamed;

/**
 * Decode pass within one receive slot, in the order the receive loop runs them: an early pass while
 * the slot is still filling, the final pass at its end, and the late passes after it (the
 * receive-only one when no transmit follows).
 */
public enum SlotKind {
    EARLY,
    FINAL,
    LATE,
    RECEIVE_ONLY_LATE
}
