package unnamed;

/**
 * How long a list keeps still after the operator touched it: from startMs until deadlineMs, or,
 * while extended (a finger is still down), until released. Empty when startMs is Long.MIN_VALUE.
 */
public final class HoldWindow {
    public long startMs = Long.MIN_VALUE;
    public long deadlineMs;
    public boolean extended;

    /** True while a hold has started and is extended or not yet past its deadline. */
    public final boolean isValidAt(long nowMs) {
        return startMs != Long.MIN_VALUE && (extended || nowMs < deadlineMs);
    }
}
