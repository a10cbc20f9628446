package unnamed;

/**
 * Held while an FT mode change runs during an active operation. Holds nest: the guard stays held
 * until every hold() has been matched by a release(), and a release with no hold outstanding is
 * refused.
 */
public final class ModeChangeGuard {
    public int holds;
    public long heldSinceNanos;

    public synchronized void hold() {
        if (holds == 0) {
            heldSinceNanos = System.nanoTime();
        }
        holds++;
    }

    public synchronized void release() {
        if (holds == 0) {
            throw new IllegalStateException("Mode change guard released without a hold.");
        }
        holds--;
        if (holds == 0) {
            heldSinceNanos = 0L;
            notifyAll();
        }
    }

    public synchronized boolean isHeld() {
        return holds > 0;
    }

    /**
     * Whether the named operating operation (Tune, SWR Sweep, Hunter...) may start now: not while a
     * mode change holds the guard.
     */
    public synchronized boolean isAllowed(String operation) {
        return holds == 0;
    }
}
