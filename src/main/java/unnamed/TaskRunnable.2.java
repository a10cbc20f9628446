package unnamed;

/**
 * Runs one of two actions on the dispatcher, picked by kind. 0 refreshes the status host and then
 * the bridge status; any other value calls dispatch.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Dispatcher target;

    public TaskRunnable(Dispatcher instance, int kind) {
        this.kind = kind;
        this.target = instance;
    }

    @Override
    public final void run() {
        int caseIndex = this.kind;
        Dispatcher dispatcher = this.target;
        switch (caseIndex) {
            case 0:
                MainActivityBridge mainActivityBridge = dispatcher.bridge;
                mainActivityBridge.activity.statusHost.refresh();
                mainActivityBridge.refreshStatus();
                return;
            default:
                dispatcher.dispatch();
                return;
        }
    }
}
