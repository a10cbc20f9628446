package unnamed;

/**
 * A suspending operation resumed through SuspendContinuation (execute) or ResumeContinuation2
 * (invoke). Either returns its value or CoroutineSingletons.COROUTINE_SUSPENDED; on resumption the
 * argument is null and the state is read from the continuation.
 */
public interface SuspendingOperation {
    Object execute(Object argument, Dispatcher continuation);

    Object invoke(Object argument, Dispatcher continuation);
}
