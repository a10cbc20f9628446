package unnamed;

/**
 * A continuation as the flow and coroutine-node code name it: the same events and context as
 * Dispatcher, with the context under its usual name.
 */
public interface Continuation2 extends Dispatcher {
    default Composable getContext() {
        return getScheduler();
    }
}
