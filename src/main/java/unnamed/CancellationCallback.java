package unnamed;

import kotlin.Unit;

/**
 * Runs one release action chosen by kind. 0 cancels the Cancellable with the cause, 1 releases the
 * Callback3 lock, and any other value releases a PermitPool permit. Always returns Unit.
 */
public final class CancellationCallback implements TriFunction {
    public final int kind;
    public final Object target;

    /**
     * This constructor always selects the lock release action.
     */
    public CancellationCallback(Callback3 lock, Object owner) {
        kind = 1;
        this.target = lock;
    }

    @Override
    public final Object apply(Object cause, Object value, Object context) {
        Unit result = Unit.INSTANCE;
        switch (kind) {
            case 0:
                {
                    Cancellable cancellable = (Cancellable) target;
                    cancellable.cancel((Throwable) cause);
                    return result;
                }
            case 1:
                {
                    Callback3 lock = (Callback3) target;
                    // clear the owner before releasing the lock
                    Callback3.updater.set(lock, null);
                    lock.complete(null);
                    return result;
                }
            default:
                {
                    PermitPool pool = (PermitPool) target;
                    pool.release();
                    return result;
                }
        }
    }

    public CancellationCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
