/*
 * When run, this has the target coordinator check its watchdog; each instance also carries an
 * index set at construction.
 */
package unnamed;

public final class JobRunnable implements Runnable {

    public final int index;
    public final TxCoordinator target;

    public JobRunnable(TxCoordinator target, int index) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void run() {
        int nextMonitorJobTime = this.index;
        this.target.checkWatchdog();
    }
}
