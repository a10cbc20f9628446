package unnamed;

/**
 * A runtime hook that stops one of the activity's workers when its runtime closes (the hub's
 * target is the bridge). Kind 1 stops the receive loop; kind 0 stops the radio monitor: the radio
 * session is no longer ready and its pending work runs, while the controller stays open for the
 * radio runtime's own hook.
 */
public final class RuntimeStop implements ThrowingRunnable {
    public final RuntimeServiceHub hub;
    public final int kind;

    public RuntimeStop(RuntimeServiceHub hub, int kind) {
        this.hub = hub;
        this.kind = kind;
    }

    @Override
    public void run() {
        app.belleto.app.MainActivity activity = ((MainActivityBridge) hub.target).activity;
        if (kind == 1) {
            ReceiveLoop receiver = activity.receiver;
            if (receiver != null) {
                receiver.stop();
            }
            return;
        }
        RadioSession session = activity.radioSession;
        if (session != null) {
            session.stop(false);
        }
    }
}
