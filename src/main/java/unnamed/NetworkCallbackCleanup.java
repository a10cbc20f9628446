/*
 * Runs as a cleanup action that unregisters a network callback from the ConnectivityManager, but
 * only while the shared flag says it is registered. It logs before unregistering and returns Unit
 * in both cases.
 */
package unnamed;

import android.net.ConnectivityManager;

import kotlin.Unit;

public final class NetworkCallbackCleanup implements Accessor {
    public final BooleanValue state;
    public final ConnectivityManager connectivityManager;
    public final NetworkCallback callback;

    public NetworkCallbackCleanup(BooleanValue state, ConnectivityManager connectivityManager, NetworkCallback callback) {
        this.state = state;
        this.connectivityManager = connectivityManager;
        this.callback = callback;
    }

    @Override
    public final Object execute() {
        // The platform throws when asked to unregister a callback that is not registered, so a
        // false flag skips the call.
        if (state.value) {
            TaggedLogger.getInstance().debug(ConstraintTracking.TAG, "NetworkRequestConstraintController unregister callback");
            connectivityManager.unregisterNetworkCallback(callback);
        }
        return Unit.INSTANCE;
    }
}
