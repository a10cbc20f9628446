/*
 * Captures, at construction, one slot's automation state from a MachineState: its mode, time, a
 * state name from TxSlotTracer, and a source of QSO, AUTO_CQ or NONE. The generation comes from
 * the QSO counter while a QSO is active and from the CQ counter otherwise. Only changed can be
 * altered afterwards.
 */
package unnamed;

public final class QsoSnapshot {
    public final long slot;
    public final long generation;
    public boolean changed;
    public final FtMode mode;
    public final long firstSeenMs;
    public final String source;
    public final String stateName;

    public QsoSnapshot(final MachineState machine, final long slot) {
        this.slot = slot;
        this.mode = machine.mode;
        this.firstSeenMs = machine.timeMs;
        this.stateName = TxSlotTracer.automationState(machine, slot);
        this.source = machine.qsoActive ? "QSO" : machine.automationIntent ? "AUTO_CQ" : "NONE";
        this.generation = machine.qsoActive ? machine.qsoGeneration : machine.cqGeneration;
    }
}
