/*
 * Reads the active network from ConnectivityManager into a NetworkState of connected, validated,
 * metered and not-roaming flags plus the caller's availability flag, logging rather than throwing
 * on a SecurityException.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

public abstract class NetworkStateTracker {
    public static final String TAG = TaggedLogger.tagFor("NetworkStateTracker");

    public static final NetworkState getNetworkState(ConnectivityManager cm, boolean networkAvailable) {
        try {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            boolean connected = false;
            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
            }
            boolean validated = false;
            // A SecurityException here only leaves validated false; the remaining flags are still
            // read.
            try {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                validated = (networkCapabilities == null || !networkCapabilities.hasCapability(16)) ? false : true;
            } catch (SecurityException exception) {
                TaggedLogger.getInstance().errorWithCause(TAG, "Unable to validate active network", exception);
            }
            boolean metered = cm.isActiveNetworkMetered();
            boolean notRoaming;
            // With no active network info, notRoaming stays false.
            if (networkInfo == null || networkInfo.isRoaming()) {
                notRoaming = false;
            } else {
                notRoaming = true;
            }
            return new NetworkState(connected, validated, metered, notRoaming, networkAvailable);
        } catch (SecurityException exception2) {
            TaggedLogger.getInstance().errorWithCause(TAG, "Unable to get active network state", exception2);
            // When the network state can't be read at all, every flag is false except notRoaming,
            // which is true.
            return new NetworkState(false, false, false, true, networkAvailable);
        }
    }
}
