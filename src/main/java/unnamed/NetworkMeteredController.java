/*
 * Acts as a work constraint controller. It takes on only work specs whose required network type is
 * METERED and judges each reported network state through isValid.
 */
package unnamed;

public final class NetworkMeteredController extends ChannelFlow {

    static {
        TaggedLogger.tagFor("NetworkMeteredCtrlr");
    }

    @Override
    public final boolean accepts(WorkSpec workSpec) {
        return workSpec.constraints.requiredNetworkType == NetworkType.METERED;
    }

    @Override
    public final int getCapacity() {
        return 7;
    }

    @Override
    public final boolean isValid(Object obj) {
        NetworkState networkState = (NetworkState) obj;
        // A null state fails here with NullPointerException.
        networkState.getClass();
        // Returns false only for a network that is connected, validated and metered.
        return !networkState.connected || !networkState.validated || !networkState.metered;
    }

    public NetworkMeteredController(ConstraintTracker constraintTracker) {
        super(constraintTracker);
    }
}
