package unnamed;

/**
 * Plain holder for label, route and payload, with no validation.
 */
public final class TxPlan {
    public final String label; public final CandidateReason route; public final CqMessage payload;
    public TxPlan(String activity, CandidateReason handling, CqMessage arguments) {
        label = activity;
        route = handling;
        payload = arguments;
    }
}
