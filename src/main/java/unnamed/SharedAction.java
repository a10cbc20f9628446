package unnamed;

/**
 * An action that the attach (AppSupport.initializeApp) builds once and hands to several holders,
 * chosen by kind over one target: 4 shuts the app's executor pool down (executorShutdown). Kinds
 * 2 (the log keeper's action, StorageSet), 3 (the network binding's action, UiBinding) and 7 (the
 * auto-CQ bridge's action, CqTask) are only kept by their holders; no holder runs them, and none
 * of them has a step here.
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
            default -> throw new IllegalStateException("No shared action of kind " + kind);
        }
    }
}
