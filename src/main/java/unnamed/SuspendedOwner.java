package unnamed;

/**
 * Owner of a suspending handler that SuspendedResult re-enters with itself; handle returns its
 * value or CoroutineSingletons.COROUTINE_SUSPENDED.
 */
public interface SuspendedOwner {
    Object handle(Dispatcher continuation);
}
