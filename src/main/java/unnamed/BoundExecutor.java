package unnamed;

import java.util.concurrent.Executor;

/**
 * Kind 1 is an executor bound to one queue of the shared pool: first is the ExecutorPool, second
 * the ExecutorKind whose queue runs the tasks. Kind 14 is the sink of the station geography: first
 * is the AppState that keeps it, second the ActivityHook that shows it. The other kinds only carry
 * first and second to the code that casts them.
 */
public final class BoundExecutor implements Executor {
    public final int kind;
    public final Object first;
    public final Object second;

    public BoundExecutor(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void execute(Runnable task) {
        ((ExecutorPool) first).submit((ExecutorKind) second, task);
    }

    /** Keeps the loaded geography in the AppState, then has the hook show it on the main thread. */
    public void acceptStationData(Geography geography) {
        AppState state = (AppState) first;
        synchronized (state) {
            state.geography = geography;
        }
        ActivityHook hook = (ActivityHook) second;
        hook.activity.runOnUiThread(hook);
    }
}
