package unnamed;

/**
 * A small action told apart by kind. Kind 26 cancels a coroutine job (a BoolBase): MultiCallback
 * attaches it to the future it hands out, so cancelling the future cancels the work behind it.
 */
public final class KindedAction implements Runnable {
    public final int kind;
    public final Object target;

    public KindedAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 26:
                // A null cause makes the job build its default CancellationException.
                ((BoolBase) target).cancel(null);
                return;
            default:
                throw new IllegalStateException("Unknown kinded action " + kind);
        }
    }
}
