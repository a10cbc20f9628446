package unnamed;

/**
 * An action that the attach (AppSupport.initializeApp) builds once and hands to several holders,
 * chosen by kind over one target: 4 shuts the app's executor pool down (executorShutdown); 7 is the
 * last step of an auto-CQ start (CqTask kind 9): the bridge redraws the controls for the new run.
 * Kinds 2 (the log keeper's action, StorageSet) and 3 (the network binding's action, UiBinding) are
 * only kept by their holders; no holder runs them, and neither has a step here.
 */
public final class SharedAction implements Runnable {
    public final int kind;
    public final Object target;

    public SharedAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4 -> ((ExecutorPool) target).shutdown();
            case 7 -> ((MainActivityBridge) target).refreshControls();
            default -> throw new IllegalStateException("No shared action of kind " + kind);
        }
    }
}
