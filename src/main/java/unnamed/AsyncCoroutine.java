package unnamed;

/**
 * A coroutine launched for its effect alone, as the coroutine library's launch builds it: it
 * returns nothing to await, so a failure that its parent does not take is reported as an uncaught
 * coroutine exception. Built not active (lazy), it runs its block only once started.
 */
public class AsyncCoroutine extends CoroutineBase {
    /** The block a lazy coroutine runs when it is started; null once started or when not lazy. */
    private BinaryFunction pendingBlock;

    public AsyncCoroutine(Composable parentContext, boolean active) {
        super(parentContext, active);
    }

    /** A lazy coroutine: block runs, dispatched, when start() is called. */
    public AsyncCoroutine(Composable parentContext, BinaryFunction block) {
        super(parentContext, false);
        this.pendingBlock = block;
    }

    @Override
    public boolean handleJobException(Throwable exception) {
        StationUtils.handleCoroutineException(this.context, exception);
        return true;
    }

    @Override
    public void onStart() {
        BinaryFunction block = this.pendingBlock;
        if (block != null) {
            this.pendingBlock = null;
            startCoroutine(CoroutineStart.DEFAULT, this, block);
        }
    }

    /**
     * Launches block in context as start says: LAZY leaves it to start(), every other mode runs
     * it now. The returned job is the coroutine.
     */
    public static AsyncCoroutine launch(Composable context, CoroutineStart start, BinaryFunction block) {
        AsyncCoroutine coroutine = start == CoroutineStart.LAZY
                ? new AsyncCoroutine(context, block)
                : new AsyncCoroutine(context, true);
        coroutine.startCoroutine(start, coroutine, block);
        return coroutine;
    }
}
