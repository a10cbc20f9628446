package unnamed;

/**
 * Owner of suspending functions resumed through SuspendContinuation8 (invoke) and ResumableState
 * (resume). Each returns its value or CoroutineSingletons.COROUTINE_SUSPENDED; on resumption the
 * argument is null and the state is read from the continuation.
 */
public interface SuspendOwner {
    Object invoke(Object argument, Dispatcher continuation);

    Object resume(Object argument, Dispatcher continuation);
}
