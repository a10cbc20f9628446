package unnamed;

/**
 * The numbered step a CQ transmission's timing trace was opened for (CqCycleRunner passes 1, the
 * auto-CQ transmit); the trace keeps it beside its lease and slot.
 */
public final class IndexedAction {
    public final int index;

    public IndexedAction(int index) {
        this.index = index;
    }
}
