package unnamed;

import kotlin.Unit;

/**
 * The suspend block that SessionRunnable runs on its own thread: it opens a transaction on the
 * database, runs the transaction block inside it and hands the block's result to the waiting
 * session. The transaction is committed only when the block returns normally; a failure ends it
 * without commit and goes on to SessionRunnable, which cancels the session with it.
 */
public final class SessionBlock extends LambdaBase implements BinaryFunction, CoroutineFactory {
    public final Scheduler database;
    public final CompletionSource session;
    public final ScopeRunner block;
    public final int kind;
    /** The scope that runBlocking started this block with. */
    public Object receiver;
    public int label;

    public SessionBlock(Scheduler database, CompletionSource session, ScopeRunner block, Dispatcher completion,
            int kind) {
        super(2, completion);
        this.database = database;
        this.session = session;
        this.block = block;
        this.kind = kind;
    }

    @Override
    public final Dispatcher create(Object receiver, Dispatcher completion) {
        SessionBlock copy = new SessionBlock(this.database, this.session, this.block, completion, this.kind);
        copy.receiver = receiver;
        return copy;
    }

    @Override
    public final Object apply(Object receiver, Object completion) {
        return ((SessionBlock) create(receiver, (Dispatcher) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        Object value;
        if (this.label == 0) {
            ActivationUtils.throwIfFailure(result);
            this.database.beginTransaction();
            this.label = 1;
            boolean running = false;
            try {
                value = this.block.apply(this.receiver, this);
                running = true;
            } finally {
                if (!running) {
                    this.database.endTransaction();
                }
            }
            if (value == suspended) {
                // The transaction stays open until the block resumes this continuation.
                return suspended;
            }
        } else {
            boolean failed = true;
            try {
                ActivationUtils.throwIfFailure(result);
                failed = false;
            } finally {
                if (failed) {
                    this.database.endTransaction();
                }
            }
            value = result;
        }
        try {
            this.database.getOpenHelper().getWritableDatabase().setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        this.session.resume(value);
        return Unit.INSTANCE;
    }
}
