package unnamed;

import android.os.Handler;

/**
 * The handler a delayed runner posts to.
 */
public final class HandlerWrapper {
    public final Handler handler;

    public HandlerWrapper(Handler handler) {
        this.handler = handler;
    }
}
