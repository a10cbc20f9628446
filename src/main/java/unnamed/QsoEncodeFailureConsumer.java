package unnamed;

import java.util.function.Consumer;

// The encode-failure callback of a QSO selection: posts a failure task for the received error
// through the session's dispatcher.
public final class QsoEncodeFailureConsumer implements Consumer {
    public final PreparedQso origin;
    public final boolean retry;
    public final QsoSelector session;
    public final long startNanos;
    public final long stopNanos;
    public final CqMessage request;
    public final WorkspacePage options;
    public final PreparedQso target;
    public final long deadlineNanos;

    /**
     * Parameter order differs from the field order. Swapping the three long values compiles
     * silently.
     */
    public QsoEncodeFailureConsumer(QsoSelector session, long startNanos, long stopNanos, long deadlineNanos, PreparedQso origin, CqMessage request, WorkspacePage options, PreparedQso target, boolean retry) {
        this.session = session;
        this.startNanos = startNanos;
        this.stopNanos = stopNanos;
        this.deadlineNanos = deadlineNanos;
        this.origin = origin;
        this.request = request;
        this.options = options;
        this.target = target;
        this.retry = retry;
    }

    /**
     * A non-Throwable argument fails with ClassCastException.
     */
    @Override public final void accept(Object throwable) {
        Throwable t = (Throwable) throwable;
        QsoSelector selector = session;
        ReceiveHostAdapter adapter = selector.operatorSession;
        // The failure task runs on the activity host's dispatcher, not on the thread that
        // delivered the error. The error goes between origin and request.
        WaveformFailureTask task = new WaveformFailureTask(
                selector,
                startNanos,
                stopNanos,
                deadlineNanos,
                origin,
                t,
                request,
                options,
                target,
                retry
        );
        ((ActivityBinding) adapter.activity.services.dispatcher).post(task);
    }
}
