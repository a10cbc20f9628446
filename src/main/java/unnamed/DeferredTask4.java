/*
 * Holds a short buffer, a condition and two callbacks for deferred work. isReady gates on a
 * non-empty buffer and the condition, while runOnce and runIfPositive each run one callback at
 * most once per instance, guarded by the executed and started flags. Exceptions from either
 * callback are swallowed.
 */
package unnamed;

import java.util.function.BooleanSupplier;

public final class DeferredTask4 {
    public boolean executed;
    public final Object action;
    public final Object condition;
    public final Object properties;
    public boolean started;
    public final Object instrumentationName;

    public DeferredTask4(Object properties, boolean started, boolean executed, String instrumentationName, ConditionTask condition, ActionTask action) {
        this.action = action;
        this.condition = condition;
        this.properties = properties;
        this.started = started;
        this.executed = executed;
        this.instrumentationName = instrumentationName == null ? "" : instrumentationName;
    }

    public boolean isReady() {
        short[] buffer = (short[]) this.properties;
        // Short-circuits, so the condition is only evaluated when the buffer is non-null and
        // non-empty.
        return buffer != null && buffer.length > 0 && ((BooleanSupplier) this.condition).getAsBoolean();
    }

    public void runOnce() {
        if (!executed) {
            // Set before running, so an action that throws still counts as done and is not
            // retried.
            executed = true;
            CallbackTask task = (CallbackTask) this.action;
            try {
                task.run();
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    public void runIfPositive(int progress) {
        // A call with progress 0 returns without setting started, so a later call with progress 1
        // still runs the task.
        if (progress <= 0 || started) {
            return;
        }
        started = true;
        DispatchRunnable task = (DispatchRunnable) this.instrumentationName;
        try {
            task.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * executed and started keep their default false here.
     */
    public DeferredTask4(short[] shortBuffer, DispatchRunnable runnable, GuardedBooleanSupplier booleanSupplier, CallbackTask action) {
        this.action = action;
        this.properties = shortBuffer;
        this.instrumentationName = runnable;
        this.condition = booleanSupplier;
    }
}
