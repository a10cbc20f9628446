package unnamed;

/**
 * State shared through this object by the code that reads and writes its fields; the code that
 * builds and fills it is not part of this tree yet, so every field starts unset. Readers and
 * writers hold this object's monitor.
 */
public class GnssManager {
    public boolean awaitingLock;
    public boolean refreshingClock;
    /** The GPS clock runs on from its last fix instead of a fresh lock. */
    public boolean extrapolating;

    /**
     * Switches to or from the extrapolated GPS clock. Switching to it ends the wait for a lock
     * and the refresh, so a later lock timeout finds nothing to do.
     */
    public synchronized void setExtrapolating(boolean extrapolating) {
        this.extrapolating = extrapolating;
        if (extrapolating) {
            awaitingLock = false;
            refreshingClock = false;
        }
    }

}
