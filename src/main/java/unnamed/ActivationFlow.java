package unnamed;

/**
 * The activation start and end flow: the workflow (store and log of the current activation), the
 * task runner its writes go through and the bridge back to the activity.
 */
public final class ActivationFlow {
    public final AppSupport workflow;
    public final TaskRunner runner;
    public final MainActivityBridge bridge;

    public ActivationFlow(AppSupport workflow, TaskRunner runner, MainActivityBridge bridge) {
        this.workflow = workflow;
        this.runner = runner;
        this.bridge = bridge;
    }
}
