/*
 * Constraint controller that applies only to work specs requiring a not-roaming network type. It
 * judges a network status by its connected, not-roaming and available flags.
 */
package unnamed;

public final class NetworkNotRoamingController
        extends ChannelFlow
{
    static {
        TaggedLogger.tagFor("NetworkNotRoamingCtrlr");
    }

    public NetworkNotRoamingController(ConstraintTracker tracker )
    {
        super(tracker);
    }

    @Override
    public final boolean accepts(WorkSpec spec )
    {
        return spec.constraints.requiredNetworkType
                == NetworkType.NOT_ROAMING;
    }

    @Override
    public final boolean isValid(Object status )
    {
        NetworkState networkState = (NetworkState) status;
        // Returns true when the network is disconnected, roaming or unavailable, that is, when any
        // one of the three flags is false.
        return !networkState.connected || !networkState.notRoaming || !networkState.networkAvailable;
    }

    @Override
    public final int getCapacity()
    {
        return 7;
    }
}
