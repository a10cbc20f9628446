package unnamed;

/**
 * An automatic CQ step posted to the main thread. Kind 9 (AppSupport.startAutoCq, after a QSO
 * transmission failed) starts the auto-CQ plan on the CQ worker, then runs the follow-up action,
 * which redraws the controls for the new state. A missing plan or a worker that refuses to start
 * (one is still alive) starts nothing; a refusal is shown in the status line.
 */
public final class CqTask implements Runnable {
    public final CqPlan plan;
    public final AutoCq autoCq;
    public final SharedAction action;
    public final int kind;

    public CqTask(CqPlan plan, AutoCq autoCq, SharedAction action, int kind) {
        this.plan = plan;
        this.autoCq = autoCq;
        this.action = action;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 9:
                if (plan != null && autoCq != null && !autoCq.worker.start(plan.maxCalls, plan.runner, plan.session)) {
                    ((ActivityBinding) autoCq.activity.controllers.ui).showStatus("CQ not started: the previous CQ is still stopping.");
                }
                action.run();
                return;
            default:
                throw new IllegalStateException("Unknown CQ task kind " + kind);
        }
    }
}
