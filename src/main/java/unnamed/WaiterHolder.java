package unnamed;

/**
 * Wraps a waiter whose cell is being resumed by buffer expansion, so the cell's state tells that
 * case apart from a plain parked waiter.
 */
public final class WaiterHolder {
    public final Waiter waiter;

    public WaiterHolder(Waiter waiter) {
        this.waiter = waiter;
    }
}
