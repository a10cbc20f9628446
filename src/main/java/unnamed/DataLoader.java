package unnamed;

/**
 * Loads a value as a suspend call in the continuation shape of the tree's coroutine copies: a
 * first call runs the source's deferred computation and keeps the load time on the continuation;
 * a resumed call (LoaderContinuation sets the sign bit of its state) hands back the value the
 * continuation was resumed with, or throws its failure.
 */
public class DataLoader {
    public Object load(long sinceMillis, Accessor source, LoaderContinuation continuation) {
        if (continuation != null && (continuation.state & Integer.MIN_VALUE) != 0) {
            continuation.state &= Integer.MAX_VALUE;
            ActivationUtils.throwIfFailure(continuation.result);
            return continuation.result;
        }
        if (continuation != null) {
            continuation.lastMillis = sinceMillis;
            continuation.cachedValue = source;
        }
        return source.execute();
    }
}
