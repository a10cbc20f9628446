package unnamed;

/**
 * An automatic CQ run as AutoCq.plan() hands it over for a start: how many calls it may make, the
 * cycle runner that keys each CQ and the session that hears its failure and stop events
 * (AutoCqController2.start takes the three).
 */
public class CqPlan {
    public final int maxCalls;
    public final CqCycleRunner runner;
    public final CqTransmitSession session;

    public CqPlan(int maxCalls, CqCycleRunner runner, CqTransmitSession session) {
        this.maxCalls = maxCalls;
        this.runner = runner;
        this.session = session;
    }
}
