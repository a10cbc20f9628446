package unnamed;

import java.util.List;
import java.util.function.Consumer;

/**
 * Takes the error when a runtime shutdown step could not be handed to its thread. The step is
 * logged as failed; an optional step lets the walk go on with the next hook, a required one ends
 * the shutdown as not completed (as a failing required hook does in StepRunnable).
 */
public final class ShutdownStepFailure implements Consumer<Throwable> {
    public final ShutdownRegistry registry;
    public final ShutdownHook hook;
    public final List hooks;
    public final int index;

    public ShutdownStepFailure(ShutdownRegistry registry, ShutdownHook hook, List hooks, int index) {
        this.registry = registry;
        this.hook = hook;
        this.hooks = hooks;
        this.index = index;
    }

    @Override
    public void accept(Throwable error) {
        String message = "Runtime shutdown unavailable for " + hook.label + ": " + error;
        try {
            registry.logger.write(message);
        } catch (RuntimeException | LinkageError logError) {
            System.err.println(message);
        }
        if (hook.required) {
            registry.finishShutdown(false);
        } else {
            registry.runHooksFrom(index + 1, hooks);
        }
    }
}
