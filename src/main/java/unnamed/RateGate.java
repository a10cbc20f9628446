package unnamed;

/**
 * Remembers when a throttled action last ran. The ticker compares the clock with lastMs and moves
 * lastMs forward when it lets the action run.
 */
public final class RateGate {
    public long lastMs;
}
