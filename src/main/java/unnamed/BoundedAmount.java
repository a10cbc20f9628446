package unnamed;

/**
 * A scored candidate together with an amount to sort or limit by, such as its distance in km.
 */
public final class BoundedAmount {
    public final ScoredCandidate source;
    public final double amount;

    public BoundedAmount(ScoredCandidate source, double amount) {
        this.source = source;
        this.amount = amount;
    }
}
