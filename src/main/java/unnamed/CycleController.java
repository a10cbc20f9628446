package unnamed;

/**
 * Paces automatic calling from one receive/transmit cycle to the next. A cycle opens when we call
 * a station and closes on reset; every stop or reset starts a new generation, so a scan that began
 * in an older generation can tell that it has been overtaken and give up. A pending action is the
 * one piece of work deferred to the next idle moment.
 */
public final class CycleController {
    public boolean pending;
    public Runnable action;
    public boolean enabled = true;
    public boolean automatic = true;
    public boolean running;
    public boolean cycleOpen;
    public long generation;
    /** Generation for which the idle notice was last given; one notice per generation. */
    public long notifiedGeneration = -1L;
    public final CycleStats cycleStats = new CycleStats();

    public synchronized long generation() {
        return generation;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized boolean isAutomatic() {
        return automatic;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized boolean isCycleOpen() {
        return cycleOpen;
    }

    /** A deferred action is waiting for the next idle moment. */
    public synchronized boolean isScheduled() {
        return pending && action != null;
    }

    /** Automatic calling may act on its own: enabled and not in the middle of a cycle. */
    public synchronized boolean isArmed() {
        return enabled && automatic && !cycleOpen;
    }

    public synchronized void markCycleStarted() {
        cycleOpen = true;
        running = true;
        cycleStats.started++;
    }

    /** Closes the open cycle; work begun in it belongs to an older generation from now on. */
    public synchronized void resetCycle() {
        cycleOpen = false;
        generation++;
        cycleStats.resets++;
    }

    /** Drops the pending action as well as the open cycle. */
    public synchronized void reset() {
        pending = false;
        action = null;
        resetCycle();
    }

    /** The pending action has been attempted; it is not run again. */
    public synchronized void finish() {
        pending = false;
        action = null;
        cycleStats.finished++;
    }

    public synchronized void stop() {
        running = false;
        reset();
    }

    /** True once per generation, so the idle notice is not repeated while nothing changes. */
    public synchronized boolean shouldNotify() {
        if (notifiedGeneration == generation) {
            return false;
        }
        notifiedGeneration = generation;
        return true;
    }

    public synchronized CycleStats stats() {
        return cycleStats.copy();
    }
}
