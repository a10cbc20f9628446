package unnamed;

/**
 * A suspending function of one argument, resumed through SuspendCallContinuation (run) or
 * CoroutineContinuation (invoke). Either returns its value or CoroutineSingletons.COROUTINE_SUSPENDED;
 * a resumed continuation passes a null argument and itself, and the function reads its state from it.
 */
public interface SuspendFunction {
    Object run(Object argument, Dispatcher continuation);

    Object invoke(Object argument, Dispatcher continuation);
}
