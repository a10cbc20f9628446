package unnamed;

/**
 * One step of SessionAdapter's TX restart, run quietly on the CQ transmit bridge
 * (adapter.target): 0 notes a restart skipped because the host is stopping, 1 aborts a transmit
 * that is armed but cannot resume, 2 redraws the status after a prepared transmission restarted,
 * and 3 redraws the TX controls after every restart.
 */
public final class AdapterTask implements Runnable {
    public final SessionAdapter adapter;
    public final int kind;

    public AdapterTask(SessionAdapter adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public void run() {
        TxAudioHost host = ((CqTransmitBridge) adapter.target).host;
        MainActivityBridge bridge = (MainActivityBridge) host.bridge;
        switch (kind) {
            case 0 -> bridge.logInfoToFile("TX restart skipped: stopping");
            case 1 -> bridge.abortTx();
            case 2 -> bridge.refreshStatus();
            case 3 -> bridge.refreshControls();
            default -> throw new IllegalStateException("No adapter step of kind " + kind);
        }
    }
}
