package unnamed;

import java.util.concurrent.CancellationException;

import kotlin.Unit;

/**
 * The resolver FutureUtils.launchFuture turns into a future: it launches block as a coroutine in
 * context and completes the future with the block's result, its failure, or a cancellation.
 * Cancelling the future cancels the context's job.
 */
public final class Runnable2 implements Transformer {
    public final Composable context;
    public final CoroutineStart start;
    public final Executable block;
    public final int kind;

    public Runnable2(Composable context, CoroutineStart start, Executable block, int kind) {
        this.context = context;
        this.start = start;
        this.block = block;
        this.kind = kind;
    }

    @Override
    public Object transform(ResultSetter completer) {
        Element job = this.context.lookup(ClubLogClient.MIGRATION_3);
        CompletableResult cancelled = completer.taskFuture;
        // Without a job in the context there is nothing to cancel, but the launch still goes
        // ahead.
        if (cancelled != null && job != null) {
            cancelled.addListener(() -> ((BoolBase) job).cancel((CancellationException) null), DirectExecutor.INSTANCE);
        }
        return AsyncCoroutine.launch(this.context, this.start, new LaunchBody(this.block, completer, null));
    }

    /** The launched coroutine's body: runs the block once and hands its outcome to the future. */
    public static final class LaunchBody extends LambdaBase implements BinaryFunction, CoroutineFactory {
        public final Executable block;
        public final ResultSetter completer;
        public Object receiver;

        public LaunchBody(Executable block, ResultSetter completer, Dispatcher completion) {
            super(2, completion);
            this.block = block;
            this.completer = completer;
        }

        @Override
        public Dispatcher create(Object receiver, Dispatcher completion) {
            LaunchBody copy = new LaunchBody(this.block, this.completer, completion);
            copy.receiver = receiver;
            return copy;
        }

        @Override
        public Object apply(Object receiver, Object completion) {
            return ((LaunchBody) create(receiver, (Dispatcher) completion)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public Object invokeSuspend(Object result) {
            ActivationUtils.throwIfFailure(result);
            try {
                this.completer.complete(this.block.execute(this.receiver));
            } catch (CancellationException e) {
                WeakCancelableFuture future = this.completer.completer;
                if (future != null) {
                    future.cancel(false);
                }
            } catch (Throwable t) {
                this.completer.completeExceptionally(t);
            }
            return Unit.INSTANCE;
        }
    }
}
