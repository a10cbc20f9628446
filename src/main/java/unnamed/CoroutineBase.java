/*
 * Base for a job that is also its own continuation. The constructor attaches it under the job
 * found in the given context and keeps a context merged with itself. startCoroutine launches a
 * body in one of four ways, chosen by the start ordinal. submit routes each outcome through
 * tryResume and complete. resumeWith splits final states into onCancelled and onSuccess, which do
 * nothing unless overridden.
 */
package unnamed;

import kotlin.Unit;

public abstract class CoroutineBase extends BoolBase implements Dispatcher, RequestProvider {
    public final Composable context;

    public CoroutineBase(Composable composable, boolean z) {
        super(z);
        attach((BoolBase) composable.observe(ClubLogClient.MIGRATION_3));
        this.context = composable.merge(this);
    }

    @Override
    public final void handleCancellation(Throwable suspendException) {
        StationUtils.handleCoroutineException(this.context, suspendException);
    }

    // Failed completion goes to onCancelled with its handled flag, any other state to onSuccess.
    @Override
    public final void resumeWith(Object result) {
        if (result instanceof HandledFailure) {
            HandledFailure failure = (HandledFailure) result;
            // The handled flag is read as a volatile int through Unsafe at handledOffset, and any
            // nonzero value counts as handled.
            onCancelled(failure.cause, UnsafeHolder.unsafe.getIntVolatile(failure, HandledFailure.handledOffset) != 0);
            return;
        }
        onSuccess(result);
    }

    public void onCancelled(Throwable th, boolean z) {
    }

    public void onSuccess(Object obj) {
    }

    @Override
    public final Composable getRequest() {
        return this.context;
    }

    public final void startCoroutine(CoroutineStart coroutineStart, CoroutineBase coroutineBase, BinaryFunction binaryFunction) {
        Object result;
        Unit unit = Unit.INSTANCE;
        int ordinal = coroutineStart.ordinal();
        // Ordinal 0 creates, intercepts and resumes the body at once. If that throws, the throw is
        // first recorded as this job's failure and then rethrown.
        if (ordinal == 0) {
            try {
                StationUtils.resumeContinuation(ActivationUtils.intercepted(((CoroutineFactory) binaryFunction).create(this, coroutineBase)), unit);
                return;
            } catch (Throwable th) {
                submit(new Failure(th));
                throw th;
            }
        }
        // Ordinal 1 starts nothing.
        if (ordinal == 1) {
            return;
        }
        Composable composable = this.context;
        if (ordinal != 2) {
            // Ordinal 3 calls the body directly on this thread with the context entered, and the
            // finally restores the context even on failure. A throwing body becomes a Failure
            // value.
            if (ordinal != 3) {
                throw new SuspendException();
            }
            try {
                Object savedContext = AdifParser.enterContext(composable, null);
                try {
                    AlignmentWindow.beforeCheckcastToFunctionOfArity(2, binaryFunction);
                    result = binaryFunction.apply(coroutineBase, this);
                } finally {
                    AdifParser.restoreContext(composable, savedContext);
                }
            } catch (Throwable th2) {
                result = new Failure(th2);
            }
            // A suspended body completes later through its continuation, so only a direct result
            // is submitted now.
            if (result != CoroutineSingletons.COROUTINE_SUSPENDED) {
                submit(result);
                return;
            }
            return;
        }
        // Ordinal 2 creates and intercepts the body, then submits Unit to it.
        ActivationUtils.intercepted(((CoroutineFactory) binaryFunction).create(this, coroutineBase)).submit(unit);
    }

    @Override
    public final Composable getScheduler() {
        return this.context;
    }

    @Override
    public final void submit(Object result) {
        Throwable exception = Outcome.exceptionOf(result);
        // An exceptional result is wrapped as not yet handled. When tryResume reports that it is
        // waiting for children, complete is skipped here.
        Object stateFinal = tryResume(exception != null ? new HandledFailure(exception, false) : result);
        if (stateFinal == AdifLotwUtils.STATE_COMPLETING_WAITING_CHILDREN) {
            return;
        }
        complete(stateFinal);
    }

    @Override
    public final String cancellationMessage() {
        return getClass().getSimpleName().concat(" was cancelled");
    }
}
