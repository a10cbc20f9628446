package unnamed;

/**
 * The mode state at one read: its change counter and whether a safety hold is on. Two reads with
 * equal stamps saw the same mode state, so work derived between them is still current.
 */
public final class ModeSnapshot {
    public final long stamp;
    public final boolean safetyHold;

    public ModeSnapshot(long stamp, boolean safetyHold) {
        this.stamp = stamp;
        this.safetyHold = safetyHold;
    }
}
