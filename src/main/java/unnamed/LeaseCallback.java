package unnamed;

/**
 * What a CQ transmission's timing trace keeps about its lease, by kind: the transmit context that
 * holds it, the slot opportunity it was granted for and the lease token (kind 2, the auto-CQ
 * lease).
 */
public final class LeaseCallback {
    public final OperatorPanel context;
    public final Opportunity opportunity;
    public final ReleaseToken token;
    public final int kind;

    public LeaseCallback(OperatorPanel context, Opportunity opportunity, ReleaseToken token, int kind) {
        this.context = context;
        this.opportunity = opportunity;
        this.token = token;
        this.kind = kind;
    }
}
