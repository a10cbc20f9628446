package unnamed;

/**
 * A queued change to the transmit plan: its phase, the value it carries (a TX offset in Hz for
 * phase 1) and whether it was already applied.
 */
public final class PhaseInfo {
    public final int phase;
    public final int value;
    public final boolean applied;

    public PhaseInfo(int phase, int value, boolean applied) {
        this.phase = phase;
        this.value = value;
        this.applied = applied;
    }
}
