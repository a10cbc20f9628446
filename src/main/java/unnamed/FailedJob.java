/*
 * Composable that pairs a delegate with a Throwable. All four operations forward to the delegate,
 * and the failure is only kept for readers of the field.
 */
package unnamed;

public final class FailedJob implements Composable {
    public final Composable delegate;
    public final Throwable failure;

    public FailedJob(Composable delegate, Throwable failure) {
        this.delegate = delegate;
        this.failure = failure;
    }

    @Override
    public Composable then(ContextKey next) {
        return delegate.then(next);
    }

    @Override
    public Object apply(Object input, BinaryFunction acc) {
        return delegate.apply(input, acc);
    }

    @Override
    public Composable merge(Composable other) {
        return delegate.merge(other);
    }

    @Override
    public Element observe(ContextKey key) {
        return delegate.observe(key);
    }
}
