package unnamed;

/**
 * Work posted for a screen host, chosen by kind. Kind 0 refreshes the operating screen once
 * background work has changed what it shows: the host is the activity support (AppSupport.refresh)
 * or the receive host after an RX response was applied, each reaching the screen through its
 * activity bridge.
 */
public class HostTask implements Runnable {
    public final Object host;
    public final int kind;

    public HostTask(Object host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 0) {
            throw new IllegalStateException("HostTask kind " + kind + " has no action for " + host.getClass().getSimpleName());
        }
        MainActivityBridge bridge;
        if (host instanceof AppSupport) {
            bridge = (MainActivityBridge) ((AppSupport) host).secondary;
        } else {
            bridge = ((ActivityBinding) ((ReceiveHostAdapter) host).activity.controllers.ui).bridge;
        }
        bridge.refreshOperatingView();
    }
}
