package unnamed;

/**
 * Whether a location refresh is running: set while the engine re-reads the provider state and
 * cleared once the foreground check of the fix is done.
 */
public final class LocationIndicator {
    private boolean busy;

    public synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    public synchronized boolean isBusy() {
        return busy;
    }
}
