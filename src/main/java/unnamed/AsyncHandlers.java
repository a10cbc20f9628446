package unnamed;

import android.os.Handler;
import android.os.Looper;

/** API 28 entry point kept apart, so older releases never resolve Handler.createAsync. */
public final class AsyncHandlers {
    private AsyncHandlers() {
    }

    /** A handler whose messages are not held back by sync barriers. */
    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}
