package unnamed;

/**
 * A periodic refresh the network supervisor runs while enabled. The supervisor sets running
 * before it calls start or stop, and leaves a closed loop alone.
 */
public abstract class RefreshLoop {
    public volatile boolean closed;
    public volatile boolean running;

    /** Starts the loop; immediate runs the first refresh now rather than after one period. */
    public abstract void start(boolean immediate);

    public abstract void stop();
}
