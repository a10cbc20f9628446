package unnamed;

import android.os.Handler;
import android.os.Looper;
import kotlin.Unit;

/**
 * The Main coroutine dispatcher: runs blocks by posting them to an Android Handler, and delays
 * with postDelayed. nested is the "immediate" form, which runs a block in place when the caller
 * is already on the handler's looper.
 */
public final class HandlerDispatcher extends ContinuationDispatcher implements RadioTransport {
    /** postDelayed takes the delay as an uptime offset, so longer delays are capped. */
    public static final long MAX_DELAY = 4611686018427387903L;

    public final Handler handler;
    public final boolean invokeImmediately;
    public final HandlerDispatcher nested;

    public HandlerDispatcher(Handler handler, boolean invokeImmediately) {
        this.handler = handler;
        this.invokeImmediately = invokeImmediately;
        this.nested = invokeImmediately ? this : new HandlerDispatcher(handler, true);
    }

    @Override
    public boolean isDispatchNeeded(Composable context) {
        return !invokeImmediately || Looper.myLooper() != handler.getLooper();
    }

    @Override
    public void dispatch(Composable context, Runnable block) {
        if (!handler.post(block)) {
            rejected(context, block);
        }
    }

    @Override
    public ErrorListener open(long timeMillis, TimeoutTask block, Composable context) {
        if (handler.postDelayed(block, Math.min(timeMillis, MAX_DELAY))) {
            return () -> handler.removeCallbacks(block);
        }
        rejected(context, block);
        return NonDisposableHandle.INSTANCE;
    }

    @Override
    public void deliver(long timeMillis, CompletionSource continuation) {
        Runnable resume = () -> continuation.resumeUndispatched(this, Unit.INSTANCE);
        if (handler.postDelayed(resume, Math.min(timeMillis, MAX_DELAY))) {
            continuation.onCancel(cause -> {
                handler.removeCallbacks(resume);
                return Unit.INSTANCE;
            });
        } else {
            rejected(continuation.context, resume);
        }
    }

    /**
     * A handler whose looper has quit refuses posts; the block then runs on the IO pool rather
     * than being lost.
     */
    private void rejected(Composable context, Runnable block) {
        IoDispatcher.instance.dispatch(context, block);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HandlerDispatcher && ((HandlerDispatcher) other).handler == handler
                && ((HandlerDispatcher) other).invokeImmediately == invokeImmediately;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(handler) ^ (invokeImmediately ? 1231 : 1237);
    }

    @Override
    public String toString() {
        return invokeImmediately ? handler + ".immediate" : handler.toString();
    }
}
