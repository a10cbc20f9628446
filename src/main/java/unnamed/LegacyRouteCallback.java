/*
 * Tracks whether a usable network exists and pushes it to the constraint tracker as a NetworkState
 * through setState. On API 24 and later, startTracking registers the default network callback,
 * whose two handlers set the volatile networkAvailable flag and push a state built from it, and
 * readSystemState reads that same flag. Below 24, a connectivity broadcast receiver pushes a
 * freshly read system state on each broadcast. stopTracking undoes startTracking on the same API
 * branch, so the two must be called in pairs.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.util.concurrent.Executor;

/**
 * The network state tracker that the work constraints use below API 28, where no
 * ConnectivityManager-backed controller replaces it. From API 24 it follows the default network
 * callback; before that, the connectivity broadcast. Its state is a NetworkState.
 */
public final class LegacyRouteCallback extends ConstraintTracker {
    public final ConnectivityManager connectivity;
    public final ConnectivityManager.NetworkCallback networkCallback;
    public final BroadcastReceiver receiver;
    /** Whether the last callback reported a usable default network. */
    public volatile boolean networkAvailable;

    public LegacyRouteCallback(Context context, RadioOperatingController owner) {
        // The owner's field is cast to an Executor and handed to the tracker base, which also
        // supplies the appContext and tag used below.
        super(context, (Executor) owner.fifth);
        this.connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                TaggedLogger.get().debug(tag, "Network capabilities changed: " + capabilities);
                // The flag is set before setState so that a later readSystemState call agrees with
                // the state just pushed.
                networkAvailable = true;
                setState(NetworkStateTracker.getNetworkState(connectivity, true));
            }

            @Override
            public void onLost(Network network) {
                TaggedLogger.get().debug(tag, "Network connection lost");
                // networkAvailable stays false until the next capabilities change, so
                // readSystemState reports no network until then.
                networkAvailable = false;
                setState(NetworkStateTracker.getNetworkState(connectivity, false));
            }
        };
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A null intent or any other action is ignored, and the state is read afresh
                // rather than taken from the intent's extras.
                if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    TaggedLogger.get().debug(tag, "Network broadcast received");
                    setState(readSystemState());
                }
            }
        };
    }

    @Override
    public Object readSystemState() {
        if (Build.VERSION.SDK_INT < 24) {
            // Without the default network callback, the active network's own state stands for
            // whether a network is available.
            NetworkState state = NetworkStateTracker.getNetworkState(connectivity, false);
            // The second lookup is passed the first one's connected flag, so availability comes
            // from the active network alone.
            return NetworkStateTracker.getNetworkState(connectivity, state.connected);
        }
        // Before any callback has arrived, the flag is still its default, false, so the state
        // reports no network.
        return NetworkStateTracker.getNetworkState(connectivity, networkAvailable);
    }

    @Override
    public void startTracking() {
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                TaggedLogger.get().debug(tag, "Registering network callback");
                connectivity.registerDefaultNetworkCallback(networkCallback);
            } catch (IllegalArgumentException | SecurityException e) {
                // A callback the system refuses leaves the state as last read.
                TaggedLogger.get().errorWithCause(tag, "Received exception while registering network callback", e);
            }
        } else {
            TaggedLogger.get().debug(tag, getClass().getSimpleName() + ": registering receiver");
            appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void stopTracking() {
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                TaggedLogger.get().debug(tag, "Unregistering network callback");
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException | SecurityException e) {
                // A failed unregister is only logged, and stopTracking returns normally.
                TaggedLogger.get().errorWithCause(tag, "Received exception while unregistering network callback", e);
            }
        } else {
            TaggedLogger.get().debug(tag, getClass().getSimpleName() + ": unregistering receiver");
            // This is the receiver that startTracking registered on the same pre-24 branch.
            appContext.unregisterReceiver(receiver);
        }
    }
}
