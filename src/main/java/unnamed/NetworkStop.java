package unnamed;

/**
 * A shutdown step of the activity's network services, run by the shutdown registry. Kind 1 stops
 * spot monitoring: the spot feeds and the live spot stream go idle with the activity.
 */
public final class NetworkStop implements ThrowingRunnable {
    public final int kind;
    // The network binding (ActivityServices.network) whose activity owns the spot monitor.
    public final ActivityBinding app;

    public NetworkStop(ActivityBinding app, int kind) {
        this.kind = kind;
        this.app = app;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                app.bridge.setSpotMonitoring(false);
                return;
            default:
                throw new IllegalStateException("Unknown network stop kind " + kind);
        }
    }
}
