package unnamed;

/**
 * A queued change to the transmit plan: its phase, the value it carries (a TX offset in Hz for
 * phase 1) and a flag. For phase 1 the flag says whether the change was already applied; for
 * phase 2 (the TX offset lock change queued while TX is busy) it carries the new lock state.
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
