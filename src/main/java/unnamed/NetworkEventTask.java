/*
 * Logs a network change through the callback owner's ConnectivityMonitor. Event 0 is logged as
 * network available and any other value as network lost, each tagged online or offline from
 * isOnline() at run time.
 */
package unnamed;

public final class NetworkEventTask implements Runnable {
    public final int event;
    public final NetworkCallback callback;

    public NetworkEventTask(NetworkCallback callback, int event) {
        this.event = event;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int event = this.event;
        NetworkCallback callback = this.callback;
        switch(event) {
            case 0: {
                ConnectivityMonitor logger = (ConnectivityMonitor)callback.owner;
                logger.logEvent("network available", logger.isOnline() ? "online" : "offline");
                return;
            }
            default: {
                ConnectivityMonitor logger = (ConnectivityMonitor)callback.owner;
                logger.logEvent("network lost", logger.isOnline() ? "online" : "offline");
            }
        }
    }
}
