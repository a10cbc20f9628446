package unnamed;

/**
 * A source whose value is awaited by suspending; SuspendContinuation5 re-enters await with itself.
 * await returns the value or CoroutineSingletons.COROUTINE_SUSPENDED.
 */
public interface SuspendingSource {
    Object await(Dispatcher continuation);
}
