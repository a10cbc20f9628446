/*
 * Collects cleanup actions and runs them once when closed. Shutdown hooks run synchronously on the
 * closing thread, with runHook logging each failure and moving on. Runtime hooks then go through
 * runHooksFrom, which sends each one either to the background runner or to the main-thread
 * handler. close copies and clears both lists inside the monitor and runs them outside it, and any
 * hook registered after close is run or dispatched at once instead of being queued. finishShutdown
 * posts a single completion action to the main handler, guarded by the finished flag.
 */
package unnamed;

import app.belleto.app.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Registry of shutdown hooks, run in registration order when closed.
 */
public final class ShutdownRegistry implements AutoCloseable {
    public final MessageSink logger;
    public final AppSupport uiDispatcher;
    public final ActionConsumer3 activityHolder;
    public final ArrayList runtimeHooks = new ArrayList<>();
    public final ArrayList shutdownHooks = new ArrayList<>();
    /**
     * Once closed is set, registration switches from queueing to immediate execution; finished
     * limits finishShutdown to one post.
     */
    public boolean closed;
    public boolean finished;

    public ShutdownRegistry(MessageSink logger, AppSupport uiDispatcher, ActionConsumer3 activityHolder) {
        this.logger = logger;
        this.uiDispatcher = uiDispatcher;
        this.activityHolder = activityHolder;
    }

    public final synchronized void registerShutdownHook(String label, ThrowingRunnable action) {
        ShutdownHook hook = new ShutdownHook(label, action, false, false);
        if (closed) {
            runHook(hook);
        } else {
            shutdownHooks.add(hook);
        }
    }

    public final synchronized void registerRuntimeHook(String label, ThrowingRunnable action, boolean background, boolean requiresUi) {
        ShutdownHook hook = new ShutdownHook(label, action, background, requiresUi);
        if (closed) {
            // A late runtime hook is dispatched on its own rather than through runHooksFrom.
            dispatchOnUi(hook, new DispatchTask(7, this, hook), new ActionConsumer3(3, this));
        } else {
            runtimeHooks.add(hook);
        }
    }

    @Override
    public final void close() {
        List shutdown;
        List runtime;
        synchronized (this) {
            // Only the first close takes the hooks, and clearing the lists means nothing queued
            // before close can run twice.
            if (closed) return;
            closed = true;
            shutdown = List.copyOf(shutdownHooks);
            shutdownHooks.clear();
            runtime = List.copyOf(runtimeHooks);
            runtimeHooks.clear();
        }
        for (Object hook : shutdown) runHook((ShutdownHook) hook);
        runHooksFrom(0, runtime);
    }

    public final void runHooksFrom(int index, List runtime) {
        // Reached when every hook has been stepped through, or at once when no runtime hooks were
        // queued; either way completion is reported as true.
        if (index == runtime.size()) {
            finishShutdown(true);
            return;
        }
        ShutdownHook hook = (ShutdownHook) runtime.get(index);
        // Only the hook at index is dispatched here; the step and failure objects receive the list
        // and the index.
        dispatchOnUi(hook, new StepRunnable(this, hook, runtime, index, 1), new ShutdownStepFailure(this, hook, runtime, index));
    }

    /**
     * Returns false instead of throwing; if the logger itself fails, the message falls back to
     * standard error so it is not lost.
     */
    public final boolean runHook(ShutdownHook hook) {
        try {
            hook.action.run();
            return true;
        } catch (Exception | LinkageError error) {
            String message = "Runtime shutdown failed for " + hook.label + ": "
                + error.getClass().getSimpleName() + ": " + error.getMessage();
            try {
                logger.write(message);
            } catch (RuntimeException | LinkageError logError) {
                System.err.println(message);
            }
            return false;
        }
    }

    public final void finishShutdown(boolean completed) {
        synchronized (this) {
            if (finished) return;
            finished = true;
        }
        DeferredAction4 finish = new DeferredAction4(this, completed, 0);
        if (((MainActivity) uiDispatcher.activity).mainHandler.post(finish)) return;
        Diagnostics.fail("UI dispatcher unavailable.");
    }

    public final void dispatchOnUi(ShutdownHook hook, Runnable action, Consumer onSchedulingError) {
        boolean background;
        try {
            background = hook.background;
        } catch (RuntimeException | LinkageError error) {
            onSchedulingError.accept(error);
            return;
        }
        try {
            if (background) {
                ((TaskRunner) uiDispatcher.runner).submit("runtime-shutdown", action, new ForwardingCallback(onSchedulingError, 2));
                return;
            }
            // A refused post becomes an IllegalStateException, which goes to onSchedulingError
            // like any other scheduling error instead of leaving this method.
            if (!((MainActivity) uiDispatcher.activity).mainHandler.post(action)) {
                throw new IllegalStateException("UI dispatcher unavailable.");
            }
        } catch (RuntimeException | LinkageError error) {
            onSchedulingError.accept(error);
        }
    }
}
