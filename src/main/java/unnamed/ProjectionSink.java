package unnamed;

/** Where manual QSO projection results go: tasks are posted to the bridge, failures shown as notices. */
public class ProjectionSink {
    public final MainActivityBridge bridge;

    public ProjectionSink(MainActivityBridge bridge) {
        this.bridge = bridge;
    }
}
