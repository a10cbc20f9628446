package unnamed;

/**
 * One slot-reset phase of MainActivityBridge.changeOperatingMode. A change between FT8 and FT4
 * changes the slot length, so whatever was timed on the old slot grid is dropped; nothing happens
 * when the mode controller did not ask for a slot reset. Variant 1 drops the TX owner and every
 * scheduled transmission, variant 2 uses up the open CQ response window, and variant 0 redraws
 * the decode list for the new period and restarts the receive loop's window.
 */
public final class SlotResetTask implements Runnable {
    public final boolean resetSlots;
    public final MainActivityBridge bridge;
    public final int variant;

    public SlotResetTask(boolean resetSlots, MainActivityBridge bridge, int variant) {
        this.resetSlots = resetSlots;
        this.bridge = bridge;
        this.variant = variant;
    }

    @Override
    public void run() {
        if (!resetSlots) {
            return;
        }
        switch (variant) {
            case 1: {
                final TxCoordinator txCoordinator = bridge.activity.txCoordinator;
                if (txCoordinator == null) {
                    return;
                }
                txCoordinator.clearOwner();
                synchronized (txCoordinator) {
                    txCoordinator.schedule.clear();
                }
                return;
            }
            case 2:
                bridge.consumeCqResponseWindow();
                return;
            default: {
                bridge.refreshDecodes();
                // The receive loop gives up the window it timed on the old slot grid and waits for
                // the new mode's next one, as entering CW receive restarts it.
                ReceiveLoop loop = bridge.activity.receiver;
                Thread worker = loop == null ? null : loop.worker;
                if (worker != null) {
                    worker.interrupt();
                }
            }
        }
    }
}
