package unnamed;

/**
 * A task handed to a worker under its own name. The kind and payload pairs are those of
 * DispatchRunnable4 (kind 2 refreshes an ActivationLocationCache), which runs them.
 */
public class ContextTask implements Runnable {
    public final int kind;
    public final Object payload;

    public ContextTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        new DispatchRunnable4(kind, payload).run();
    }
}
