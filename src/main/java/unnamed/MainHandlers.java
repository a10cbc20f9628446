package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.reflect.Constructor;

public abstract class MainHandlers {
    private static volatile Choreographer choreographer;

    static {
        Object result;
        try {
            // A failure is held as a Failure so that class initialization does not fail.
            result = new HandlerDispatcher(createAsyncHandler(Looper.getMainLooper()), false);
        } catch (Throwable e) {
            result = new Failure(e);
        }
        // Main-thread dispatcher, or null when it could not be created
        HandlerDispatcher dispatcher = (HandlerDispatcher) (result instanceof Failure ? null : result);
    }

    public static final Handler createAsyncHandler(Looper looper) {
        try {
            // Handler.createAsync exists from API 28. An async handler's messages are not held
            // back by sync barriers.
            if (Build.VERSION.SDK_INT >= 28) {
                return (Handler) Handler.class.getDeclaredMethod("createAsync", Looper.class).invoke(null, looper);
            }
            // Older releases: hidden async constructor, plain handler when it is missing
            Constructor<Handler> constructor;
            try {
                constructor = Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, Boolean.TYPE);
            } catch (NoSuchMethodException e) {
                // Without the hidden constructor the handler posts ordinary synchronous messages.
                return new Handler(looper);
            }
            return constructor.newInstance(looper, null, true);
        } catch (Throwable undeclared$) {
            // Reflection exceptions propagate unchanged, not wrapped.
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
