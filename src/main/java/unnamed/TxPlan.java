package unnamed;

/**
 * Plain holder for label, route and payload, with no validation. The route is why the plan was
 * made: a CandidateReason for a planned reply, a RetryReason for a retry text.
 */
public final class TxPlan {
    public final String label; public final Enum route; public final CqMessage payload;
    public TxPlan(String activity, Enum handling, CqMessage arguments) {
        label = activity;
        route = handling;
        payload = arguments;
    }
}
