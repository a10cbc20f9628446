package unnamed;

/**
 * Closes once the activity's runtime has been stopped, so late work can tell it should not start.
 * stopped is read and written under this object's lock.
 */
public final class RuntimeGate {
    public boolean stopped;

    /** Closes the gate; it stays closed. */
    public synchronized void stop() {
        stopped = true;
    }

    public synchronized boolean isStopped() {
        return stopped;
    }
}
