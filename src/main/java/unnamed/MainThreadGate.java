package unnamed;

/**
 * Whether the activity's last spot refresh ran on the main thread; the spot refresh records it
 * after it has redrawn the spot views.
 */
public final class MainThreadGate {
    private volatile boolean onMainThread;

    public void setOnMainThread(boolean onMainThread) {
        this.onMainThread = onMainThread;
    }

    public boolean isOnMainThread() {
        return onMainThread;
    }
}
