package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Follows one system state that work constraints depend on (network, battery, storage). Tracking
 * runs only while listeners are registered; each listener gets the current state when it is
 * added and every change after that, on the task executor.
 */
public abstract class ConstraintTracker {

    public static final String tag = TaggedLogger.tagFor("ConstraintTracker");

    public final Context appContext;
    public final Executor taskExecutor;
    public final Object lock = new Object();
    public final LinkedHashSet<Object> listeners = new LinkedHashSet<>();
    public Object currentState;

    public ConstraintTracker(Context context, Executor taskExecutor) {
        this.appContext = context.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }

    /** The state as the system reports it now, read when tracking starts. */
    public abstract Object readSystemState();

    public abstract void startTracking();

    public abstract void stopTracking();

    public final void addListener(Consumer<Object> listener) {
        synchronized (lock) {
            if (!listeners.add(listener)) {
                return;
            }
            // The first listener starts tracking, from the state the system reports now.
            if (listeners.size() == 1) {
                currentState = readSystemState();
                TaggedLogger.get().debug(tag, getClass().getSimpleName() + ": initial state = " + currentState);
                startTracking();
            }
            listener.accept(currentState);
        }
    }

    public final void removeListener(Consumer<Object> listener) {
        synchronized (lock) {
            if (listeners.remove(listener) && listeners.isEmpty()) {
                stopTracking();
            }
        }
    }

    public final Object getState() {
        synchronized (lock) {
            return currentState != null ? currentState : readSystemState();
        }
    }

    /** A state equal to the current one notifies nobody. */
    public final void setState(Object newState) {
        final List<Object> targets;
        synchronized (lock) {
            if (currentState == newState || (currentState != null && currentState.equals(newState))) {
                return;
            }
            currentState = newState;
            targets = new ArrayList<>(listeners);
        }
        taskExecutor.execute(() -> {
            for (Object target : targets) {
                ((Consumer<Object>) target).accept(newState);
            }
        });
    }
}
