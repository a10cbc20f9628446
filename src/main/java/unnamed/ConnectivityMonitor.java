package unnamed;

import android.content.Context;

/**
 * Follows whether the device reaches the Internet. The online flag is seeded at startup from the
 * network binding and then moved by the default-network callback (an OwnerRef, registered once),
 * which hands every change to onOnline/onOffline on the main thread; only a real change is logged.
 * The PSK Reporter live monitor (the activity's RadioLogger) runs while the device is online.
 */
public final class ConnectivityMonitor {
    public final Context context;
    public final ActivityServices services;
    public final StateBridge bridge;
    /** The registered default-network callback; null while none is registered. */
    public OwnerRef networkCallback;
    /** A scheduled retry of the monitor's start; null when none is pending. */
    public TaskRunnable5 retryTask;
    public boolean online;
    /** The reason of the last change, for diagnostics; "" before the first one. */
    public String lastReason = "";
    private boolean known;

    public ConnectivityMonitor(Context context, ActivityServices services, StateBridge bridge) {
        this.context = context;
        this.services = services;
        this.bridge = bridge;
    }

    public boolean isOnline() {
        return online;
    }

    public void onOnline(String reason) {
        boolean changed = !known || !online;
        online = true;
        known = true;
        lastReason = reason;
        if (changed) {
            bridge.log("Internet available (" + reason + ")");
        }
        switchLiveMonitor(true);
    }

    public void onOffline(String reason) {
        boolean changed = !known || online;
        online = false;
        known = true;
        lastReason = reason;
        if (changed) {
            bridge.log("Internet unavailable (" + reason + ")");
        }
        switchLiveMonitor(false);
    }

    /** Turns the live monitor on or off; its session check (kind 28) then starts or ends the session. */
    private void switchLiveMonitor(boolean on) {
        RadioLogger monitor = bridge.host.activity.radioLogger;
        if (monitor != null) {
            monitor.enabled = on;
            monitor.flush();
        }
    }

    /** A diagnostic line for a reported network state, such as whether the network is validated. */
    public void logState(String what, boolean value) {
        bridge.log("Internet monitor: " + what + " " + (value ? "yes" : "no"));
    }

    /** A diagnostic line for a network event with the state the monitor was in. */
    public void logEvent(String event, String state) {
        bridge.log("Internet monitor: " + event + " (" + state + ")");
    }

    /** Forgets the connectivity seen so far: offline until the next callback or restart. */
    public void resetState() {
        online = false;
        known = false;
        lastReason = "";
    }

    /** Seeds the state again from the network binding, as at startup. */
    public void restart() {
        resetState();
        if (((ActivityBinding) services.network).isOnline()) {
            onOnline("restart");
        } else {
            onOffline("restart");
        }
    }
}
