package unnamed;

/**
 * The parts of the current operation that clearing it must reach together: the transmit
 * controller, the QSO state and the worked-station state. The runtime fills the slots when it
 * attaches; callers read a slot and cast it to the type they expect.
 */
public final class OperationContext {
    public Object txController;
    public Object qsoState;
    public Object workedState;
}
