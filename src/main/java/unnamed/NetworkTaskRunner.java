/*
 * Runs one of three network steps for the activity, picked by taskId. 0 stops the internet monitor
 * and what depends on it, 1 restarts that monitor, and any other value stops both runners of the
 * poller pair.
 */
package unnamed;

import android.net.ConnectivityManager;

public final class NetworkTaskRunner implements ThrowingRunnable {
    public final int taskId;
    // The network binding (ActivityServices.network) of the activity whose monitors these tasks stop.
    public final ActivityBinding app;

    public NetworkTaskRunner(ActivityBinding app, int taskId) {
        this.taskId = taskId;
        this.app = app;
    }

    @Override
    public void run() {
        ConnectivityMonitor monitor;
        PollerPair pollers;
        switch (taskId) {
            case 0:
                // stop the internet monitor and release its callbacks
                monitor = app.bridge.activity.internetMonitor;
                // Every step of this case needs a monitor; with none, the radio logger and spot
                // poller are left running too.
                if (monitor != null) {
                    StateBridge state = monitor.bridge;
                    ConnectivityManager connectivity = (ConnectivityManager) monitor.context.getSystemService("connectivity");
                    OwnerRef callback = monitor.networkCallback;
                    // The field is cleared before unregistering, so the monitor no longer holds
                    // the callback even if unregister throws; that failure is only logged.
                    monitor.networkCallback = null;
                    if (connectivity != null && callback != null) {
                        try {
                            connectivity.unregisterNetworkCallback(callback);
                        } catch (RuntimeException error) {
                            state.log("Internet monitor unregister failed: " + error.getMessage());
                        }
                    }
                    monitor.resetState();
                    TaskRunnable5 cleanup = monitor.retryTask;
                    // A pending retry is cancelled on the scheduler and then dropped, so it cannot
                    // fire after the stop.
                    if (cleanup != null) {
                        app.bridge.activity.scheduler.cancel(cleanup);
                    }
                    monitor.retryTask = null;
                    // The PSK Reporter live monitor follows the internet monitor, so it ends too.
                    RadioLogger live = app.bridge.activity.radioLogger;
                    if (live != null) {
                        live.stop();
                    }
                    SpotPoller spot = app.bridge.activity.spotPoller;
                    if (spot != null) {
                        spot.stop();
                    }
                }
                break;
            case 1:
                monitor = app.bridge.activity.internetMonitor;
                if (monitor != null) {
                    monitor.restart();
                }
                break;
            default:
                // Any taskId other than 0 and 1, negatives included, lands here; both poller slots
                // must hold DelayedRunner instances or the casts fail.
                pollers = this.app.bridge.activity.pollers;
                if (pollers != null) {
                    ((DelayedRunner) pollers.primary).stop();
                    ((DelayedRunner) pollers.secondary).stop();
                }
        }

    }
}
