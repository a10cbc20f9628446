package unnamed;

/** Hands a queued task on to whatever runs it. */
public abstract class Forwarder {
    public abstract void forward(QueuedTask item);
}
