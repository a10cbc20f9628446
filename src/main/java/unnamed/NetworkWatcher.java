package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Follows the default network for the live spot stream (kind 1). The callbacks arrive on the
 * stream's handler, the thread the stream's other work runs on, so no lock is taken here.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final LiveSpotStream stream;

    public NetworkWatcher(int kind, LiveSpotStream stream) {
        this.kind = kind;
        this.stream = stream;
    }

    @Override
    public void onAvailable(Network network) {
        LiveSpotStream stream = this.stream;
        if (stream.closed || !stream.enabled) {
            return;
        }
        // A network that comes back starts a new attempt at once instead of waiting out the
        // backoff earned while offline.
        stream.backoff.reset();
        stream.listener.setOnline(true);
        if (stream.connection == null) {
            stream.resume();
        }
    }

    @Override
    public void onLost(Network network) {
        LiveSpotStream stream = this.stream;
        if (stream.closed) {
            return;
        }
        // Another network may already have taken over, so the stream is asked rather than told
        // it is offline.
        stream.listener.setOnline(stream.isOnline());
    }
}
