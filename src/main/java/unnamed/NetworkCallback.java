package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;

/**
 * Reports the default network coming and going to its owner, on the owner's handler thread, so
 * the owner's log lines keep their order with its other work. The offline tile cache's owner
 * (MapCacheManager) is handed the Wi-Fi network itself.
 */
public final class NetworkCallback extends ConnectivityManager.NetworkCallback {
    public final Object owner;
    public final Handler handler;

    public NetworkCallback(Object owner, Handler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void onAvailable(Network network) {
        if (owner instanceof MapCacheManager cache) {
            handler.post(() -> cache.setNetwork(network));
            return;
        }
        handler.post(new NetworkEventTask(this, 0));
    }

    @Override
    public void onLost(Network network) {
        if (owner instanceof MapCacheManager cache) {
            handler.post(() -> cache.setNetwork(null));
            return;
        }
        handler.post(new NetworkEventTask(this, 1));
    }
}
