package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * What an automatic CQ run holds while its cycles go out (the owner of its CqTransmitSession):
 * the receive host that logs and shows its status, the TX coordinator whose worker runs the
 * cycles, the decision state that records each wait between them, the radio session keyed for
 * the calls and the run's sequence, which a newer run moves on so that a check queued by an
 * older run does nothing. The code that builds one fills the slots before the first cycle.
 */
public class AutoCqController {
    public ReceiveHostAdapter controller;
    public TxCoordinator coordinator;
    public CqDecisionState waits;
    public RadioSession radioSession;
    public final AtomicLong sequence = new AtomicLong();
    /** The slot the next cycles call in, when the operator changed it during the run. */
    public final CqSlotOverride callOverride = new CqSlotOverride();
    /** The local TX history, whose latest window tells whether a cycle went on air. */
    public SpotTracker history;
    public final CycleScheduler scheduler = new CycleScheduler();
}
