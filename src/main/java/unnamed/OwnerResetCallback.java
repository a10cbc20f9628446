package unnamed;

/**
 * Told how a radio owner task submitted for a connection ended. Kind 2 is the reset after an
 * unplug: a failure goes to the connection's log, and either way the panels are redrawn so the
 * radio's state shows.
 */
public final class OwnerResetCallback {
    public final RadioConnection connection;
    public final int kind;

    public OwnerResetCallback(RadioConnection connection, int kind) {
        this.connection = connection;
        this.kind = kind;
    }

    public void onComplete(TaskPriority priority, Throwable failure) {
        switch (kind) {
            case 2: {
                final MainActivityBridge bridge = connection.statusBridge;
                if (failure != null) {
                    bridge.logByKind("Radio owner reset (" + priority + ") failed: " + failure.getMessage());
                }
                bridge.postToUi(bridge::refreshPanels);
                return;
            }
            default:
                throw new IllegalStateException("OwnerResetCallback kind " + kind + " has no action.");
        }
    }
}
