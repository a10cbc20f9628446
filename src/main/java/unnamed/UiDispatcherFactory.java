package unnamed;

import android.os.Looper;

import java.util.List;

/**
 * The factory of the Main coroutine dispatcher: a dispatcher that posts to the main looper's
 * handler. MainDispatcherLoader finds it as the one factory on the list.
 */
public final class UiDispatcherFactory {
    /** Ahead of any other factory that might be on the list. */
    public static final int LOAD_PRIORITY = Integer.MAX_VALUE / 2;

    public HandlerDispatcher createDispatcher(List allFactories) {
        Looper looper = Looper.getMainLooper();
        if (looper == null) {
            throw new IllegalStateException("The main looper is not available");
        }
        return new HandlerDispatcher(MainHandlers.createAsyncHandler(looper), false);
    }

    public int getLoadPriority() {
        return LOAD_PRIORITY;
    }

    public String hintOnError() {
        return "For tests Dispatchers.setMain from kotlinx-coroutines-test module can be used";
    }
}
