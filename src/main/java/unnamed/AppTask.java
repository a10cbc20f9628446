package unnamed;

/**
 * A step run on the activity bridge's schedule. Kind 1 follows a keyed frame whose audio was
 * replaced and whose transmit was paused: the status line and the transmit controls are redrawn
 * to show the pause.
 */
public final class AppTask implements Runnable {
    public final MainActivityBridge bridge;
    public final int kind;

    public AppTask(MainActivityBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                bridge.refreshStatus();
                bridge.refreshControls();
                return;
            default:
                throw new IllegalArgumentException("AppTask kind " + kind);
        }
    }
}
