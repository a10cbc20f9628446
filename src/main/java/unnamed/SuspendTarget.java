package unnamed;

/**
 * Owner of a suspending function of a value and an index, resumed through SuspendContinuation4,
 * which passes null, 0 and itself; it returns its value or CoroutineSingletons.COROUTINE_SUSPENDED.
 */
public interface SuspendTarget {
    Object resume(Object value, int index, Dispatcher continuation);
}
