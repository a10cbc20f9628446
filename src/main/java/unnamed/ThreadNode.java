package unnamed;

public final class ThreadNode {
    /**
     * The shared sentinel never has a thread set.
     */
    public static final ThreadNode SENTINEL = new ThreadNode(0);
    /**
     * Both fields are volatile, so other threads read them without locking.
     */
    public volatile Thread thread;
    public volatile ThreadNode next;

    public ThreadNode() {
        // Records the constructing thread as this node's owner.
        Describable.stationUtils.setOwnerThread(this, Thread.currentThread());
    }

    // Leaves the thread unset; used for the sentinel.
    public ThreadNode(int marker) {
    }
}
