package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Asks the system whether the device has a network that reaches the internet right now. kind tells
 * callers' probes apart in the logs; every kind makes the same check.
 */
public final class NetworkProbe {
    public final Context context;
    public final int kind;

    public NetworkProbe(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    /**
     * True when the active network claims internet access. A refused query (no permission) or a
     * missing connectivity service counts as no network.
     */
    public boolean isAvailable() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            Network network = manager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "NetworkProbe(kind=" + kind + ")";
    }
}
