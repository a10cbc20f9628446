package unnamed;

/**
 * Forwards e to delegate and returns router from d. c exposes delegate only when it also
 * implements bk, otherwise null.
 */
public final class DelegatingSink implements hj, bk {
    public final hj delegate;
    public final rj router;

    public DelegatingSink(hj delegate, rj router) {
        this.delegate = delegate;
        this.router = router;
    }

    @Override
    public final bk c() {
        hj delegate = this.delegate;
        if (delegate instanceof bk) {
            return (bk) delegate;
        }
        return null;
    }

    @Override
    public final rj d() {
        return this.router;
    }

    @Override
    public final void e(Object obj) {
        this.delegate.e(obj);
    }
}
