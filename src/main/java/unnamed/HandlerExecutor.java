/*
 * Adapts the controller's Handler, held in its fourth field, to Executor: each runnable is posted
 * to that handler's message queue.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {
    public final RadioOperatingController handler;

    public HandlerExecutor(RadioOperatingController controller) {
        this.handler = controller;
    }

    @Override
    public final void execute(Runnable runnable) {
        ((Handler) this.handler.fourth).post(runnable);
    }
}
