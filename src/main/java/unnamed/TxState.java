package unnamed;

/**
 * Where a transmission stands for the display that follows it: NEW until its audio is written,
 * WRITTEN once it is on its way, CANCELED when it was dropped. CANCELED is final.
 */
public enum TxState {
    NEW,
    WRITTEN,
    CANCELED
}
