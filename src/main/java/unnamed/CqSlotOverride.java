package unnamed;

/**
 * The TX slot an automatic CQ run is asked to call in instead of the one it was started with
 * (AutoCqController.callOverride); call is null while no override is set, and is read at the
 * start of each cycle.
 */
public final class CqSlotOverride {
    public volatile OperatorId call;
}
