package unnamed;

import java.util.function.Consumer;

/**
 * The close guard of one CQ transmission: the cycle finishes it once on every path, and a
 * transmission that did not complete leaves a trace line with the reason and the request it was
 * for.
 */
public final class Clock2Stub {
    public final Consumer trace;
    public final TxRequest request;
    public final String reason;
    private boolean finished;

    public Clock2Stub(Consumer trace, TxRequest request, String reason) {
        this.trace = trace;
        this.request = request;
        this.reason = reason;
    }

    /** Only the first call counts; later ones do nothing. */
    public synchronized void finish(boolean completed) {
        if (finished) {
            return;
        }
        finished = true;
        if (!completed) {
            trace.accept(reason + "|" + request);
        }
    }
}
