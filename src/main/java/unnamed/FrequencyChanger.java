package unnamed;

/**
 * Applies dial-frequency changes to the mode controller. While one is being applied (changing) or
 * waits for the locks (pending), a mode change is refused.
 */
public final class FrequencyChanger {
    public final FtModeController modeState;
    public volatile boolean changing;
    public volatile boolean pending;

    public FrequencyChanger(FtModeController modeState) {
        this.modeState = modeState;
    }

    /**
     * Moves the controller to frequencyHz and gives the band it falls in. The locks are taken in
     * the order the mode change uses (slotLock, bandLock, modeLock), so the two cannot deadlock.
     */
    public Band change(long frequencyHz, long now) {
        FtModeController state = modeState;
        pending = true;
        synchronized (state.slotLock) {
            synchronized (state.bandLock) {
                synchronized (state.modeLock) {
                    pending = false;
                    changing = true;
                    try {
                        return state.updateFrequency(frequencyHz, now);
                    } finally {
                        changing = false;
                    }
                }
            }
        }
    }
}
