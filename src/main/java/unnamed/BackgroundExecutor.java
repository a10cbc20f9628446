package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Executors;

public final class BackgroundExecutor extends StationUtils {
    public volatile Handler handler;
    /**
     * Background work shares exactly four threads.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(4, new NamedThreadFactory());
    public final Object controller = new Object();

    /**
     * Returns an asynchronous Handler on the looper. From API 28 it comes from AsyncHandlers;
     * before that it is built reflectively.
     */
    public static Handler createAsyncHandler(Looper call) {
        Handler h;
        if (Build.VERSION.SDK_INT >= 28) {
            h = AsyncHandlers.create(call);
        } else {
            // Reflective async Handler constructor for platforms before API 28
            try {
                Constructor<Handler> constructor = Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, boolean.class);
                h = constructor.newInstance(call, null, true);
            } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
                // If the hidden constructor is missing, inaccessible or throws, this falls back to
                // an ordinary Handler.
                h = new Handler(call);
            } catch (InvocationTargetException e) {
                h = new Handler(call);
            }
        }
        return h;
    }

    /**
     * Runs task on one of the four background threads; the thread carries name while the task
     * runs, so a stack dump shows which job it is. false when the executor refuses the task (it
     * has been shut down as the app stops), so the caller can say the work was not done.
     */
    public boolean scheduleTask(Runnable task, String name) {
        try {
            executor.execute(() -> runNamed(task, name));
            return true;
        } catch (RejectedExecutionException refused) {
            return false;
        }
    }

    /** The same as scheduleTask for callers that have nothing to report when it is refused. */
    public void execute(Runnable task, String name) {
        scheduleTask(task, name);
    }

    private static void runNamed(Runnable task, String name) {
        Thread thread = Thread.currentThread();
        String previous = thread.getName();
        thread.setName(name);
        try {
            task.run();
        } finally {
            thread.setName(previous);
        }
    }
}
