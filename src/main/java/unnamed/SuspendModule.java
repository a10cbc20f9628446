package unnamed;

/**
 * An object with suspending functions whose state machines are SuspendContinuation7 and
 * ResumingContinuation. Each function takes its arguments and the caller's continuation and
 * returns its value or CoroutineSingletons.COROUTINE_SUSPENDED; a continuation re-enters its
 * function with null arguments and itself, and the function reads its saved state from it.
 */
public interface SuspendModule {
    Object invoke(Object first, Object second, Dispatcher continuation);

    Object execute(Object argument, Dispatcher continuation);
}
