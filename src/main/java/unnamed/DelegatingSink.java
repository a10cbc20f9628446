package unnamed;

/**
 * Continuation that forwards each result to delegate but reports router as its context, so the
 * delegate resumes under another context than its own.
 */
public final class DelegatingSink implements Dispatcher {
    public final Dispatcher delegate;
    public final Composable router;

    public DelegatingSink(Dispatcher delegate, Composable router) {
        this.delegate = delegate;
        this.router = router;
    }

    @Override
    public final Composable getScheduler() {
        return this.router;
    }

    @Override
    public final void submit(Object obj) {
        this.delegate.submit(obj);
    }
}
