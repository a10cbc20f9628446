/*
 * Performs one of two actions for a RadioDeviceController, chosen by idx. Index 1 copies the
 * receive-window history's snapshot into the QSO queue as worked records; every other index logs
 * the current radio state through the committer's host.
 */
package unnamed;

public final class ConnectionRefreshRunnable implements Runnable
{
    public ConnectionRefreshRunnable(
        final RadioDeviceController one,
        final int idx
    ) {
        this.idx = idx;
        this.owner = one;
    }

    public final int idx;
    public final RadioDeviceController owner;

    @Override
    public void run() {
        MainActivityBridge host;
        switch(idx) {
            case 0: {
                host = ((QsoCommitter) owner.controller).host;
                host.logSystem(host.getRadioState());
                break;
            }
            case 1: {
                ((QsoQueueManager) owner.qsoLauncher)
                    .setWorkedRecords(((ReceiveWindowHistory) owner.usbManager).snapshotEntries());
                break;
            }
            // Index 0 and any unknown index share this logging path.
            default: {
                host = ((QsoCommitter) owner.controller).host;
                host.logSystem(host.getRadioState());
                break;
            }
        }
    }

}
