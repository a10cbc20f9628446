package unnamed;

/**
 * Builds a future that a callback completes: the resolver is handed the completer at once and
 * completes it later (a worker run, a coroutine launch). A resolver that throws fails the future
 * straight away.
 */
public final class FutureUtils {

    private FutureUtils() {
    }

    public static WeakCancelableFuture launchFuture(Transformer resolver) {
        ResultSetter completer = new ResultSetter();
        WeakCancelableFuture future = new WeakCancelableFuture(completer);
        completer.completer = future;
        // Completed when the future is cancelled, so the resolver's work can be stopped with it.
        completer.taskFuture = new CompletableResult();
        // The tag names the resolver in the message of a future whose completer was dropped.
        completer.value = resolver.getClass();
        try {
            Object tag = resolver.transform(completer);
            if (tag != null) {
                completer.value = tag;
            }
        } catch (Exception e) {
            future.delegate.setException(e);
        }
        return future;
    }
}
