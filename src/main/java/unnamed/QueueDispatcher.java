package unnamed;

/** The activity's dispatcher as the clock tick sees it: each tick lets it run the work queued since. */
public interface QueueDispatcher {
    void drainQueue();
}
