package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One network callback shared by every network-request constraint: each tracked work adds its
 * listener and request, and the callback is registered while at least one is left (TaskRunnable3's
 * network-request branch removes a listener and unregisters after the last one).
 */
public final class SharedNetworkCallback extends ConnectivityManager.NetworkCallback {
    /** JobParameters.STOP_REASON_CONSTRAINT_CONNECTIVITY: the stop reason of an unmet network constraint. */
    public static final int STOP_REASON_CONSTRAINT_CONNECTIVITY = 7;

    public static final Object lock = new Object();
    /** Listener (a SwitchDispatcher, which takes the ConstraintState) to the request it waits for. */
    public static final Map<Object, NetworkRequest> requests = new LinkedHashMap<>();
    public static final SharedNetworkCallback instance = new SharedNetworkCallback();
    /** The network last reported, and its capabilities; both null while nothing is registered. */
    public static Network lastState;
    public static NetworkCapabilities currentState;
    public static boolean registered;

    /**
     * Adds a listener for request. The first listener registers the shared callback; a later one
     * gets the known capabilities at once. The returned task removes the listener again.
     */
    public static TaskRunnable3 addCallback(ConnectivityManager connectivityManager, NetworkRequest request, SwitchDispatcher listener) {
        NetworkCapabilities known;
        synchronized (lock) {
            requests.put(listener, request);
            known = currentState;
            if (!registered) {
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), instance);
                registered = true;
                known = null;
            }
        }
        if (known != null) {
            listener.execute(stateFor(request, known));
        }
        return new TaskRunnable3(3, listener, connectivityManager);
    }

    private static ConstraintState stateFor(NetworkRequest request, NetworkCapabilities capabilities) {
        return request.canBeSatisfiedBy(capabilities)
                ? ConstraintState.MET : new ConstraintState(STOP_REASON_CONSTRAINT_CONNECTIVITY);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        ArrayList<Map.Entry<Object, NetworkRequest>> listeners;
        synchronized (lock) {
            lastState = network;
            currentState = capabilities;
            listeners = new ArrayList<>(requests.entrySet());
        }
        // Listeners are called outside the lock, so one that removes itself does not deadlock.
        for (Map.Entry<Object, NetworkRequest> entry : listeners) {
            ((Executable) entry.getKey()).execute(stateFor(entry.getValue(), capabilities));
        }
    }

    @Override
    public void onLost(Network network) {
        ArrayList<Object> listeners;
        synchronized (lock) {
            lastState = null;
            currentState = null;
            listeners = new ArrayList<>(requests.keySet());
        }
        for (Object listener : listeners) {
            ((Executable) listener).execute(new ConstraintState(STOP_REASON_CONSTRAINT_CONNECTIVITY));
        }
    }
}
