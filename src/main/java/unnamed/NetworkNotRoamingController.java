package unnamed;

/**
 * Applies only to work that needs a NOT_ROAMING network.
 */
public final class NetworkNotRoamingController
        extends ConstraintCheck
{
    static {
        TaggedLogger.tagFor("NetworkNotRoamingCtrlr");
    }

    public NetworkNotRoamingController(StateTracker tracker )
    {
        super(tracker);
    }

    @Override
    public final boolean hasConstraint(WorkSpec spec )
    {
        return spec.constraints.requiredNetworkType
                == NetworkType.NOT_ROAMING;
    }

    @Override
    public final boolean isConstrained(Object status )
    {
        NetworkState networkState = (NetworkState) status;
        // Constrained unless the network is connected, not roaming, and not blocked.
        return !networkState.connected || !networkState.notRoaming || !networkState.networkAvailable;
    }

    @Override
    public final int getReason()
    {
        return 7;
    }
}
