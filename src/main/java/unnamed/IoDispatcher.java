/*
 * Sends every task to the shared default pool with its second flag set, and yield dispatches also
 * set the third flag.
 */
package unnamed;

public final class IoDispatcher extends ContinuationDispatcher {
    public static final IoDispatcher instance = new IoDispatcher();

    @Override
    public final void dispatch(Composable context, Runnable runnable) {
        DefaultDispatcher.DEFAULT.pool.dispatch(runnable, true, false);
    }

    @Override
    public final void dispatchYield(Composable context, Runnable runnable) {
        DefaultDispatcher.DEFAULT.pool.dispatch(runnable, true, true);
    }

    @Override
    public final ContinuationDispatcher limitedParallelism(int parallelism) {
        BundleFactory.checkParallelism(parallelism);
        // A request at or above the pool's maximum size returns this dispatcher itself; smaller
        // valid requests get the superclass's limited view.
        return parallelism >= SchedulerConfig.maxPoolSize ? this : super.limitedParallelism(parallelism);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
