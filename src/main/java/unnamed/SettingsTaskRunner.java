/*
 * Runs settings operations through a SwitchedCallback and tracks how many are pending under this
 * object's monitor. execute refuses new work after closed, raises pending, and wraps the callbacks
 * in a DispatchingConsumer3 bound to this runner. When the storage returns no future or throws,
 * that wrapper receives an error result directly, so the caller hears back either way. release
 * lowers pending and wakes waiters, and reportFailure records failures and logs them.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class SettingsTaskRunner {

    public final SwitchedCallback storage;
    /** The activity's UI poster; its handler takes the completions to the UI thread. */
    public final UiPoster executor;
    public final DispatchingConsumer logger;
    /**
     * Raised in execute before submitting and lowered in release, whose notifyAll lets a thread
     * waiting on this monitor see the change.
     */
    public int pending;
    public boolean closed;

    public boolean failed;

    public SettingsTaskRunner(SwitchedCallback storage, UiPoster executor,
            DispatchingConsumer logger) {
        this.storage = storage;
        this.executor = executor;
        this.logger = logger;
    }

    public final synchronized void release() {
        this.pending--;
        this.notifyAll();
    }

    /** Submits an operation to the storage and reports a SettingsResult through the completion callback. */
    public final void execute(String key, Callable task, Consumer onSuccess, Consumer onError) {
        synchronized (this) {
            if (this.closed) return;
            this.pending++;
        }
        // Shared with the completion wrapper for this one operation.
        final var completed = new AtomicBoolean();
        var completion = new DispatchingConsumer3(this, completed, onError, onSuccess, key, 3);
        try {
            var future = this.storage.submitTask(key,
                    new SettingsTask(1, task, completion),
                    new ActionDispatcher(22, completion));
            // A null future means the storage took no task, so the completion gets an
            // IllegalStateException result instead of waiting.
            if (future == null) {
                completion.accept(new SettingsResult(null, new IllegalStateException("Settings storage unavailable")));
            }
        } catch (RuntimeException err) {
            completion.accept(new SettingsResult(null, err));
        } catch (LinkageError err) {
            completion.accept(new SettingsResult(null, err));
        }
    }

    // Logging is best-effort; a failing logger is ignored.
    public final void reportFailure(String key, Throwable error, boolean dropped) {
        synchronized (this) {
            // The OR keeps failed true once set; a later call with dropped false does not clear
            // it.
            this.failed = dropped | this.failed;
        }
        try { this.logger.accept("Settings completion unavailable: " + key + ": " + error); } catch (RuntimeException | LinkageError logged) {}
    }
}
