package unnamed;

import java.util.ArrayList;

/**
 * Holds the activity's startup actions while startup is held back (hold) and runs them in order
 * once it is released. While the queue is open, enqueue and tryDefer refuse, and the caller runs
 * the action itself at once. MainViewHolder keeps it as startupQueue and, for the callsign
 * check's deferred start, as actionGate.
 */
public final class MainStartupQueue {
    private final ArrayList<Runnable> held = new ArrayList<>();
    private boolean holding;

    /** Keeps action for release(); false when the queue is open and the caller runs it now. */
    public synchronized boolean enqueue(Runnable action) {
        if (!holding) {
            return false;
        }
        held.add(action);
        return true;
    }

    public boolean tryDefer(Runnable action) {
        return enqueue(action);
    }

    /** From now on actions are kept until release(). */
    public synchronized void hold() {
        holding = true;
    }

    /** Opens the queue and runs the kept actions in their order, on the calling thread. */
    public void release() {
        ArrayList<Runnable> ready;
        synchronized (this) {
            holding = false;
            ready = new ArrayList<>(held);
            held.clear();
        }
        for (Runnable action : ready) {
            action.run();
        }
    }
}
