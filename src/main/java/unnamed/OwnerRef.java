package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

/**
 * The internet monitor's default-network callback (kind 3, the only kind registered). The system
 * calls it on its own thread; each change is handed to the monitor on the main thread, so the
 * monitor's online flag is only touched there.
 */
public final class OwnerRef extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final ConnectivityMonitor logger;
    public final Handler main = new Handler(Looper.getMainLooper());

    public OwnerRef(int kind, ConnectivityMonitor logger) {
        this.kind = kind;
        this.logger = logger;
    }

    @Override
    public void onAvailable(Network network) {
        main.post(() -> logger.onOnline("network available"));
    }

    @Override
    public void onLost(Network network) {
        main.post(() -> logger.onOffline("network lost"));
    }

    /** Logs whether the network now reaches the internet, as the system validated it. */
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        main.post(new DeferredAction4(this, validated, 4));
    }
}
