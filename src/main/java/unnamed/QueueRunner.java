package unnamed;

/**
 * The activity's queue runner: the work it queues reaches the activity through its own
 * bridge (MainActivityBridge kind 17), which the attach hands it.
 */
public final class QueueRunner {
    public final MainActivityBridge bridge;

    public QueueRunner(MainActivityBridge bridge) {
        this.bridge = bridge;
    }
}
