package unnamed;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The cancellable continuation: wraps a suspended caller's continuation (delegate) so that it is
 * resumed exactly once, with a value or a failure, or cancelled, by cancel or by its parent job,
 * whichever comes first. A handler installed with onCancel (or a channel cell installed with
 * onEvent) runs when it is cancelled. getResult / awaitResult either returns the outcome, when it
 * was decided before the caller suspended, or the suspension marker, and then the outcome is
 * handed to the delegate later.
 */
public class CompletionSource implements Dispatcher, EventListener {
    /** Resume modes. */
    public static final int MODE_ATOMIC = 0;
    public static final int MODE_CANCELLABLE = 1;
    public static final int MODE_CANCELLABLE_REUSABLE = 2;
    public static final int MODE_UNDISPATCHED = 4;

    /** The answer of a successful tryResume / open, passed back to onClosed. */
    public static final Object RESUME_TOKEN = new Object() {
        @Override
        public String toString() {
            return "RESUME_TOKEN";
        }
    };

    private static final int UNDECIDED = 0;
    private static final int SUSPENDED = 1;
    private static final int RESUMED = 2;

    /** State of a continuation still waiting, with no cancel handler installed. */
    private static final Object ACTIVE = new Object() {
        @Override
        public String toString() {
            return "Active";
        }
    };

    /** parentHandle once detached from the parent job. */
    private static final ErrorListener DETACHED = () -> { };

    public final int resumeMode;
    public final Dispatcher delegate;
    public final Composable context;

    /** Whether the caller suspended first or the outcome was decided first. */
    private final AtomicInteger decision = new AtomicInteger(UNDECIDED);
    /**
     * ACTIVE, an installed handler (Invokable or CellHandler) while waiting; once decided a
     * HandledFailure (a CancelledContinuation when cancelled), a Completed, or the plain value.
     */
    private final AtomicReference<Object> state = new AtomicReference<>(ACTIVE);
    private volatile ErrorListener parentHandle;

    public CompletionSource(int resumeMode, Dispatcher delegate) {
        this.resumeMode = resumeMode;
        this.delegate = delegate;
        this.context = delegate.getScheduler();
    }

    @Override
    public Composable getScheduler() {
        return context;
    }

    /** Attaches to the parent job of the context, so that cancelling the parent cancels this. */
    public final void arm() {
        ErrorListener handle = installParentHandle();
        if (handle != null && isCompleted()) {
            handle.dispose();
            parentHandle = DETACHED;
        }
    }

    private ErrorListener installParentHandle() {
        BoolBase parent = (BoolBase) context.observe(ClubLogClient.MIGRATION_3);
        if (parent == null) {
            return null;
        }
        ErrorListener handle = StationUtils.invokeOnCompletionSafely(parent, true, new FailureCompletion(this));
        if (parentHandle == null) {
            parentHandle = handle;
            if (isCompleted()) {
                handle.dispose();
                parentHandle = DETACHED;
            }
        }
        return handle;
    }

    public final Object readState() {
        return state.get();
    }

    private static boolean isWaiting(Object s) {
        return s == ACTIVE || s instanceof Invokable || s instanceof CellHandler;
    }

    public final boolean isActive() {
        return isWaiting(state.get());
    }

    public final boolean isCompleted() {
        return !isWaiting(state.get());
    }

    public final boolean isCancelled() {
        return state.get() instanceof CancelledContinuation;
    }

    /** True when the delegate is a reusable continuation that may hold a postponed cancellation. */
    public final boolean hasWaiter() {
        return resumeMode == MODE_CANCELLABLE_REUSABLE && delegate instanceof ReusableDelegate;
    }

    /** The cause a cancelled parent passes to this continuation. */
    public Throwable cancellationCause(BoolBase parent) {
        return parent.getCancellationException();
    }

    /** Detaches from the parent job, unless the delegate is reusable. */
    public final void drain() {
        if (hasWaiter()) {
            return;
        }
        ErrorListener handle = parentHandle;
        if (handle == null || handle == DETACHED) {
            parentHandle = DETACHED;
            return;
        }
        handle.dispose();
        parentHandle = DETACHED;
    }

    // ---- cancellation ----

    /** Cancels with the given cause (a CancellationException naming this when null). */
    public final boolean complete(Throwable cause) {
        return cancel(cause);
    }

    public final boolean setCancelled(Throwable cause) {
        return cancel(cause);
    }

    public final boolean cancel() {
        return cancel(null);
    }

    public boolean cancel(Throwable cause) {
        while (true) {
            Object s = state.get();
            if (!isWaiting(s)) {
                return false;
            }
            CancelledContinuation update = new CancelledContinuation(this, cause, s != ACTIVE);
            if (!state.compareAndSet(s, update)) {
                continue;
            }
            if (s != ACTIVE) {
                callCancelHandler(s, update.cause);
            }
            drain();
            dispatchResume(resumeMode);
            return true;
        }
    }

    /** Installs a handler that runs with the cause when this is cancelled (also if it already was). */
    public final void onCancel(Invokable handler) {
        installHandler(handler);
    }

    /** Installs a channel cell: on cancellation the cell at index of segment is cleaned. */
    @Override
    public final void onEvent(ListHead segment, int index) {
        installHandler(new CellHandler(segment, index));
    }

    private void installHandler(Object handler) {
        while (true) {
            Object s = state.get();
            if (s == ACTIVE) {
                if (state.compareAndSet(s, handler)) {
                    return;
                }
                continue;
            }
            if (s instanceof Invokable || s instanceof CellHandler) {
                throw new IllegalStateException("It's prohibited to register multiple handlers, tried to register " + handler + ", already has " + s);
            }
            if (s instanceof HandledFailure) {
                HandledFailure failure = (HandledFailure) s;
                // A cancelled continuation runs the handler at once; a failed one does not.
                if (s instanceof CancelledContinuation) {
                    callCancelHandler(handler, failure.cause);
                }
                return;
            }
            if (s instanceof Completed) {
                Completed completed = (Completed) s;
                if (completed.cancelHandler != null) {
                    throw new IllegalStateException("It's prohibited to register multiple handlers, tried to register " + handler + ", already has " + completed.cancelHandler);
                }
                if (completed.cancelCause != null) {
                    callCancelHandler(handler, completed.cancelCause);
                    return;
                }
                Completed update = new Completed(completed.result, handler, completed.onCancellation, completed.idempotentResume, null);
                if (state.compareAndSet(s, update)) {
                    return;
                }
                continue;
            }
            // Resumed with a plain value: keep the handler with it; getResult runs it if the parent was cancelled meanwhile.
            if (state.compareAndSet(s, new Completed(s, handler, null, null, null))) {
                return;
            }
        }
    }

    private void callCancelHandler(Object handler, Throwable cause) {
        try {
            if (handler instanceof CellHandler) {
                CellHandler cell = (CellHandler) handler;
                cell.segment.tryResolve(cell.index, context);
            } else {
                ((Invokable) handler).invoke(cause);
            }
        } catch (Throwable th) {
            StationUtils.handleCoroutineException(context, new SuspendException("Exception in invokeOnCancellation handler for " + this, th));
        }
    }

    private void callOnCancellation(Object onCancellation, Throwable cause, Object value) {
        try {
            if (onCancellation instanceof Query) {
                ((Query) onCancellation).execute(cause);
            } else if (onCancellation instanceof TriFunction) {
                ((TriFunction) onCancellation).apply(cause, value, context);
            } else {
                ((Invokable) onCancellation).invoke(cause);
            }
        } catch (Throwable th) {
            StationUtils.handleCoroutineException(context, new SuspendException("Exception in resume onCancellation handler for " + this, th));
        }
    }

    // ---- resumption ----

    /** Resumes with a result as the continuation contract passes it (a Failure for an exception). */
    @Override
    public final void submit(Object result) {
        Object proposed = result instanceof Failure ? new HandledFailure(((Failure) result).exception, false) : result;
        resumeImpl(proposed, resumeMode, null);
    }

    /** Resumes with a result, a Failure being an exception. */
    public final void complete(Object result) {
        submit(result);
    }

    public final void resume(Object value) {
        resumeImpl(value, resumeMode, null);
    }

    /** Resumes with value; onCancellation gets the value's cause if the resumption is cancelled. */
    public final void complete(Object value, int mode, Object onCancellation) {
        resumeImpl(value, mode, onCancellation);
    }

    /** Resumes in the current thread when the delegate runs on the given dispatcher. */
    public final void resumeUndispatched(ContinuationDispatcher dispatcher, Object value) {
        ResumableContinuation dispatched = delegate instanceof ResumableContinuation ? (ResumableContinuation) delegate : null;
        resumeImpl(value, dispatched != null && dispatched.dispatcher == dispatcher ? MODE_UNDISPATCHED : resumeMode, null);
    }

    private Object resumedState(Object s, Object proposed, int mode, Object onCancellation, Object idempotent) {
        if (proposed instanceof HandledFailure) {
            return proposed;
        }
        if (mode != MODE_CANCELLABLE && mode != MODE_CANCELLABLE_REUSABLE && idempotent == null) {
            return proposed;
        }
        if (onCancellation != null || s != ACTIVE || idempotent != null) {
            return new Completed(proposed, s != ACTIVE ? s : null, onCancellation, idempotent, null);
        }
        return proposed;
    }

    private void resumeImpl(Object proposed, int mode, Object onCancellation) {
        while (true) {
            Object s = state.get();
            if (isWaiting(s)) {
                if (!state.compareAndSet(s, resumedState(s, proposed, mode, onCancellation, null))) {
                    continue;
                }
                drain();
                dispatchResume(mode);
                return;
            }
            if (s instanceof CancelledContinuation) {
                CancelledContinuation cancelled = (CancelledContinuation) s;
                // A resume that comes after the cancellation is accepted once; its value is lost.
                if (UnsafeHolder.unsafe.compareAndSwapInt(cancelled, CancelledContinuation.resumedFieldOffset, 0, 1)) {
                    if (onCancellation != null) {
                        callOnCancellation(onCancellation, cancelled.cause, proposed);
                    }
                    return;
                }
            }
            throw new IllegalStateException("Already resumed, but proposed with update " + proposed);
        }
    }

    /**
     * Decides the outcome without dispatching it: RESUME_TOKEN on success (then onClosed hands it
     * to the delegate), null when already decided.
     */
    public final Object tryResume(Object value, Object idempotent) {
        return tryResumeImpl(value, idempotent, null);
    }

    public final Object open(Object value, Object onCancellation) {
        return tryResumeImpl(value, null, onCancellation);
    }

    private Object tryResumeImpl(Object proposed, Object idempotent, Object onCancellation) {
        while (true) {
            Object s = state.get();
            if (isWaiting(s)) {
                if (!state.compareAndSet(s, resumedState(s, proposed, resumeMode, onCancellation, idempotent))) {
                    continue;
                }
                drain();
                return RESUME_TOKEN;
            }
            if (s instanceof Completed && idempotent != null && ((Completed) s).idempotentResume == idempotent) {
                return RESUME_TOKEN;
            }
            return null;
        }
    }

    /** Hands the outcome decided by tryResume / open to the delegate. */
    public final void onClosed(Object token) {
        dispatchResume(resumeMode);
    }

    private boolean trySuspend() {
        return decision.compareAndSet(UNDECIDED, SUSPENDED);
    }

    private boolean tryResumeDecision() {
        return decision.compareAndSet(UNDECIDED, RESUMED);
    }

    private void dispatchResume(int mode) {
        // Decided before the caller suspended: getResult reads the outcome itself.
        if (tryResumeDecision()) {
            return;
        }
        Object s = state.get();
        Throwable failure = exceptionOf(s);
        Object result = failure != null ? new Failure(failure) : valueOfState(s);
        if (mode == MODE_UNDISPATCHED && delegate instanceof ResumableContinuation) {
            BaseContinuation continuation = ((ResumableContinuation) delegate).continuation;
            Object oldValue = AdifParser.updateThreadContext(continuation.getContext(), ((ResumableContinuation) delegate).state);
            try {
                continuation.resumeWith(result);
            } finally {
                AdifParser.restoreThreadContext(continuation.getContext(), oldValue);
            }
            return;
        }
        delegate.submit(result);
    }

    /** The failure of a decided state, or null. */
    public Throwable exceptionOf(Object s) {
        return s instanceof HandledFailure ? ((HandledFailure) s).cause : null;
    }

    /** The value of a decided state. */
    public Object valueOfState(Object s) {
        return s instanceof Completed ? ((Completed) s).result : s;
    }

    /**
     * The suspension marker when the outcome is not decided yet, else the value; a failure is
     * thrown. A cancellable continuation whose parent was cancelled meanwhile throws that cause.
     */
    public final Object getResult() {
        boolean reusable = hasWaiter();
        if (trySuspend()) {
            if (parentHandle == null) {
                installParentHandle();
            }
            if (reusable) {
                releaseClaim();
            }
            return CoroutineSingletons.COROUTINE_SUSPENDED;
        }
        if (reusable) {
            releaseClaim();
        }
        Object s = state.get();
        if (s instanceof HandledFailure) {
            throw sneakyThrow(((HandledFailure) s).cause);
        }
        if (resumeMode == MODE_CANCELLABLE || resumeMode == MODE_CANCELLABLE_REUSABLE) {
            BoolBase parent = (BoolBase) context.observe(ClubLogClient.MIGRATION_3);
            if (parent != null && !parent.isActive()) {
                Throwable cause = cancellationCause(parent);
                cancelCompletedResult(cause);
                throw sneakyThrow(cause);
            }
        }
        return valueOfState(s);
    }

    /** Frees the reusable delegate's claim; a cancellation postponed there detaches and cancels this. */
    private void releaseClaim() {
        ReusableDelegate reusable = (ReusableDelegate) delegate;
        while (true) {
            Object claim = reusable.reusableState;
            if (claim instanceof Throwable) {
                if (UnsafeHolder.UNSAFE.compareAndSwapObject(reusable, ReusableDelegate.STATE_OFFSET, claim, null)) {
                    ErrorListener handle = parentHandle;
                    if (handle != null && handle != DETACHED) {
                        handle.dispose();
                    }
                    parentHandle = DETACHED;
                    cancel((Throwable) claim);
                    return;
                }
                continue;
            }
            if (claim != ReusableDelegate.REUSABLE_CLAIMED || UnsafeHolder.UNSAFE.compareAndSwapObject(reusable, ReusableDelegate.STATE_OFFSET, claim, null)) {
                return;
            }
        }
    }

    /** Records cause on a value that will not be delivered and runs its handler and onCancellation. */
    private void cancelCompletedResult(Throwable cause) {
        while (true) {
            Object s = state.get();
            Completed completed = s instanceof Completed ? (Completed) s : new Completed(s, null, null, null, null);
            if (state.compareAndSet(s, new Completed(completed.result, completed.cancelHandler, completed.onCancellation, completed.idempotentResume, cause))) {
                if (completed.cancelHandler != null) {
                    callCancelHandler(completed.cancelHandler, cause);
                }
                if (completed.onCancellation != null) {
                    callOnCancellation(completed.onCancellation, cause, completed.result);
                }
                return;
            }
        }
    }

    public final Object awaitResult() {
        return getResult();
    }

    @Override
    public String toString() {
        Object s = state.get();
        String stateText = isWaiting(s) ? "Active" : s instanceof CancelledContinuation ? "Cancelled" : "Completed";
        return "CancellableContinuation(" + delegate + "){" + stateText + "}@" + Integer.toHexString(System.identityHashCode(this));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** A channel cell this continuation waits in. */
    private static final class CellHandler {
        final ListHead segment;
        final int index;

        CellHandler(ListHead segment, int index) {
            this.segment = segment;
            this.index = index;
        }

        @Override
        public String toString() {
            return "CellHandler[" + segment + ", " + index + "]";
        }
    }

    /** A resumed state that still carries a handler, an onCancellation, an idempotent key or the cause getResult cancelled it with. */
    private static final class Completed {
        final Object result;
        final Object cancelHandler;
        final Object onCancellation;
        final Object idempotentResume;
        final Throwable cancelCause;

        Completed(Object result, Object cancelHandler, Object onCancellation, Object idempotentResume, Throwable cancelCause) {
            this.result = result;
            this.cancelHandler = cancelHandler;
            this.onCancellation = onCancellation;
            this.idempotentResume = idempotentResume;
            this.cancelCause = cancelCause;
        }
    }
}
