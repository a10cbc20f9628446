package unnamed;

/** Runs whatever has queued up, on the thread that calls drain. */
public interface QueueDrainer {
    void drain();
}
