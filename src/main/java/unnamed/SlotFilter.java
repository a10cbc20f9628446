package unnamed;

/**
 * Which receive slots a channel scan measures: both, or only those whose parity is the one the
 * operator transmits in (so the scan looks at what others send in the other slots).
 */
public enum SlotFilter {
    BOTH(null),
    EVEN_TX(OperatorId.EVEN),
    ODD_TX(OperatorId.ODD);

    public final OperatorId parity;

    SlotFilter(OperatorId parity) {
        this.parity = parity;
    }
}
