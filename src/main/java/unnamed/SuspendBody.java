package unnamed;

/**
 * The body of a suspending call that CoroutineContinuation2 re-enters with a null argument and
 * itself; invoke returns the value or CoroutineSingletons.COROUTINE_SUSPENDED.
 */
public interface SuspendBody {
    Object invoke(Object argument, Dispatcher continuation);
}
