package unnamed;

import android.os.Handler;

/**
 * Hands the weather-alert refresh results to the main thread, where the alert panel is updated.
 */
public final class AlertScheduler {
    public final Handler handler;

    public AlertScheduler(Handler handler) {
        this.handler = handler;
    }

    /** False when the main looper has quit and the result is dropped. */
    public boolean post(Runnable task) {
        return handler.post(task);
    }
}
