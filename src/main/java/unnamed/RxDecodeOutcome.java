package unnamed;

/**
 * What one receive decode came to: the pending record and the decoder's result, and, when the
 * decode was applied to the receive workflow, the timed spots, the spots the AP policy lets
 * through, the workflow's own spots, the post-TX recovery state, the applied hub, the status
 * flags, the effective AP mode and the TX opportunity report. Status 2 marks a decode discarded
 * because the operating context changed while it ran; status 1 an applied one.
 */
public final class RxDecodeOutcome {
    public final int status;
    public final ValueTriple pending;
    public final ClientContext result;
    public final SpotWindow spots;
    public final SpotWindow apSpots;
    public final SpotWindow workflowSpots;
    public final PostTxRecovery recovery;
    public final ComponentHub applied;
    public final StatusFlags flags;
    public final ApDecodeMode apMode;
    public final ReceiveDecisionTiming report;

    /** A discarded decode: only the pending record and the result are kept. */
    public RxDecodeOutcome(ValueTriple pending, ClientContext result) {
        this.status = 2;
        this.pending = pending;
        this.result = result;
        this.spots = result.results;
        this.apSpots = null;
        this.workflowSpots = null;
        this.recovery = null;
        this.applied = null;
        this.flags = null;
        this.apMode = null;
        this.report = null;
    }

    public RxDecodeOutcome(ValueTriple pending, ClientContext result, SpotWindow spots, SpotWindow apSpots,
                           SpotWindow workflowSpots, PostTxRecovery recovery, ComponentHub applied, StatusFlags flags,
                           ApDecodeMode apMode, ReceiveDecisionTiming report) {
        this.status = 1;
        this.pending = pending;
        this.result = result;
        this.spots = spots;
        this.apSpots = apSpots;
        this.workflowSpots = workflowSpots;
        this.recovery = recovery;
        this.applied = applied;
        this.flags = flags;
        this.apMode = apMode;
        this.report = report;
    }
}
