package unnamed;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.concurrent.CancellationException;
import sun.misc.Unsafe;

/**
 * The job of the coroutine copy: a state machine that goes from new or active, through
 * cancelling and completing (while children are still running), to a final state that is either
 * the result or a HandledFailure. Completion handlers (CompletionNode) run once when the job
 * starts cancelling (terminal nodes) or when it completes (all others); children are attached
 * through FutureCompletion nodes and are waited for before the job completes.
 *
 * State changes are made under the job's monitor; handlers and hooks run outside it.
 */
public class BoolBase implements Element {
    public static final long STATE_OFFSET;
    public static final long parentHandleOffset;

    /** Returned by the completing methods when the job was already complete or completing. */
    public static final Object COMPLETING_ALREADY = new Object() {
        @Override
        public String toString() {
            return "COMPLETING_ALREADY";
        }
    };

    private volatile Object _state$volatile;
    private volatile Object _parentHandle$volatile;

    static {
        try {
            Unsafe unsafe = UnsafeHolder.UNSAFE;
            STATE_OFFSET = unsafe.objectFieldOffset(BoolBase.class.getDeclaredField("_state$volatile"));
            parentHandleOffset = unsafe.objectFieldOffset(BoolBase.class.getDeclaredField("_parentHandle$volatile"));
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The incomplete state once handlers, a cancellation or a pending completion exist. */
    private static final class Pending implements Completion {
        final ArrayList<CompletionNode> nodes = new ArrayList<>();
        // Nodes already run (terminal nodes when cancelling began); they are not run again.
        final IdentityHashMap<CompletionNode, Boolean> invoked = new IdentityHashMap<>();
        boolean active;
        Throwable rootCause;
        boolean completing;
        Object proposed;

        Pending(boolean active) {
            this.active = active;
        }

        @Override
        public boolean isActive() {
            return active && rootCause == null;
        }

        @Override
        public boolean isCancellable() {
            return isActive();
        }

        @Override
        public SentinelValue getHandle() {
            return null;
        }

        boolean hasRunningChild() {
            for (CompletionNode node : nodes) {
                if (node instanceof FutureCompletion && !((FutureCompletion) node).owner.isCompleted()) {
                    return true;
                }
            }
            return false;
        }

        ArrayList<CompletionNode> takeTerminalNodes() {
            ArrayList<CompletionNode> out = new ArrayList<>();
            for (CompletionNode node : nodes) {
                if (node.isTerminal() && invoked.put(node, Boolean.TRUE) == null) {
                    out.add(node);
                }
            }
            return out;
        }

        ArrayList<CompletionNode> takeRemainingNodes() {
            ArrayList<CompletionNode> out = new ArrayList<>();
            for (CompletionNode node : nodes) {
                if (!invoked.containsKey(node)) {
                    out.add(node);
                }
            }
            nodes.clear();
            invoked.clear();
            return out;
        }
    }

    public BoolBase(boolean active) {
        this._state$volatile = active ? BooleanFlag.ACTIVE : BooleanFlag.NEW;
    }

    private static boolean isIncomplete(Object state) {
        return state instanceof BooleanFlag || state instanceof Pending;
    }

    public final Object getState() {
        return _state$volatile;
    }

    /**
     * Links this job under parent (null: no parent). The parent is started, and a node that
     * cancels this job when the parent cancels becomes this job's parent handle.
     */
    public final void attach(BoolBase parent) {
        if (parent == null) {
            _parentHandle$volatile = NonDisposableHandle.INSTANCE;
            return;
        }
        parent.start();
        FutureCompletion handle = parent.attachChild(this);
        _parentHandle$volatile = handle;
        if (isCompleted()) {
            parent.removeNode(handle);
            _parentHandle$volatile = NonDisposableHandle.INSTANCE;
        }
    }

    public final FutureCompletion attachChild(BoolBase child) {
        FutureCompletion node = new FutureCompletion(child);
        invokeOnCompletion(true, true, node);
        return node;
    }

    public final boolean start() {
        boolean started = false;
        synchronized (this) {
            Object state = _state$volatile;
            if (state == BooleanFlag.NEW) {
                _state$volatile = BooleanFlag.ACTIVE;
                started = true;
            } else if (state instanceof Pending && !((Pending) state).active) {
                ((Pending) state).active = true;
                started = true;
            }
        }
        // Runs outside the lock, once, for the job that this call moved from new to active.
        if (started) {
            onStart();
        }
        return started;
    }

    /** Runs when a job created new (lazy) is started; a lazy coroutine starts its block here. */
    public void onStart() {
    }

    public final boolean isActive() {
        Object state = _state$volatile;
        return isIncomplete(state) && ((Completion) state).isActive();
    }

    public final boolean isCompleted() {
        return !isIncomplete(_state$volatile);
    }

    public final boolean isCancelled() {
        Object state = _state$volatile;
        return state instanceof HandledFailure || (state instanceof Pending && ((Pending) state).rootCause != null);
    }

    /**
     * Installs handler. A terminal handler runs as soon as the job starts cancelling, any other
     * when it completes; on a job already past that point it runs at once when invokeImmediately
     * is set. The returned handle takes the handler off again.
     */
    public final ErrorListener invokeOnCompletion(boolean onCancelling, boolean invokeImmediately, CompletionNode handler) {
        handler.job = this;
        Throwable runNowWith;
        synchronized (this) {
            Object state = _state$volatile;
            if (state instanceof BooleanFlag) {
                Pending pending = new Pending(((BooleanFlag) state).active);
                pending.nodes.add(handler);
                _state$volatile = pending;
                return () -> removeNode(handler);
            }
            if (state instanceof Pending) {
                Pending pending = (Pending) state;
                if (!(pending.rootCause != null && (onCancelling || handler.isTerminal()))) {
                    pending.nodes.add(handler);
                    return () -> removeNode(handler);
                }
                runNowWith = pending.rootCause;
            } else {
                runNowWith = state instanceof HandledFailure ? ((HandledFailure) state).cause : null;
            }
        }
        if (invokeImmediately) {
            handler.handleCancellation(runNowWith);
        }
        return NonDisposableHandle.INSTANCE;
    }

    /** Takes handler off this job's handler list (a disposed handle, or a finished child). */
    public final void removeNode(CompletionNode handler) {
        synchronized (this) {
            Object state = _state$volatile;
            if (state instanceof Pending) {
                ((Pending) state).nodes.remove(handler);
            }
        }
    }

    public final CancellationException getCancellationException() {
        Object state = _state$volatile;
        if (state instanceof Pending && ((Pending) state).rootCause != null) {
            return toCancellation(((Pending) state).rootCause, cancellationMessage());
        }
        if (isIncomplete(state)) {
            throw new IllegalStateException("Job is still new or active: " + this);
        }
        if (state instanceof HandledFailure) {
            return toCancellation(((HandledFailure) state).cause, cancellationMessage());
        }
        return new CancellationException(getClass().getSimpleName() + " has completed normally");
    }

    private static CancellationException toCancellation(Throwable cause, String message) {
        if (cause instanceof CancellationException) {
            return (CancellationException) cause;
        }
        CancellationException exception = new CancellationException(message);
        exception.initCause(cause);
        return exception;
    }

    public String cancellationMessage() {
        return "Job was cancelled";
    }

    /** Cancels this job; a null cause stands for a plain cancellation with the default message. */
    public void cancel(CancellationException cause) {
        cancelWith(cause != null ? cause : new CancellationException(cancellationMessage()));
    }

    /** The parent of this job started cancelling. */
    public final void accept(BoolBase parent) {
        cancelWith(parent.getCancellationException());
    }

    /** A child failed with cause: whether this job takes that failure on. */
    public final boolean handleFailure(Throwable cause) {
        return canHandle(cause);
    }

    /**
     * A cancellation is always accepted; any other failure cancels this job and is handled here
     * when this job reports failures on.
     */
    public boolean canHandle(Throwable cause) {
        if (cause instanceof CancellationException) {
            return true;
        }
        return cancelWith(cause) && getSupervised();
    }

    /** Whether failures reaching this job count as handled. */
    public boolean getSupervised() {
        return true;
    }

    /** Whether cancelling completes the job at once (a job with no body of its own). */
    public boolean isScoped() {
        return false;
    }

    /** Whether this job's failures go back to its caller rather than to its parent. */
    public boolean isDeferred() {
        return false;
    }

    /**
     * Starts cancelling with cause. A job that completes on cancel completes at once (or once its
     * children are done); any other keeps running until its body completes.
     */
    public final boolean cancelWith(Throwable cause) {
        if (isScoped()) {
            Object state = completeWith(new HandledFailure(cause, false));
            if (state != COMPLETING_ALREADY) {
                if (state != AdifLotwUtils.STATE_COMPLETING_WAITING_CHILDREN) {
                    postToThread(state);
                }
                return true;
            }
        }
        ArrayList<CompletionNode> toRun;
        synchronized (this) {
            Object state = _state$volatile;
            if (!isIncomplete(state)) {
                return false;
            }
            Pending pending;
            if (state instanceof BooleanFlag) {
                pending = new Pending(((BooleanFlag) state).active);
                _state$volatile = pending;
            } else {
                pending = (Pending) state;
            }
            if (pending.rootCause != null) {
                return true;
            }
            pending.rootCause = cause;
            toRun = pending.takeTerminalNodes();
        }
        runHandlers(toRun, cause);
        cancelParent(cause);
        return true;
    }

    /** Completes with proposed, once: a second completion is an error. */
    public final Object tryResume(Object proposed) {
        Object state = completeWith(proposed);
        if (state == COMPLETING_ALREADY) {
            throw new IllegalStateException("Job " + this + " is already complete or completing, but is being completed with " + proposed);
        }
        return state;
    }

    public final Object makeCompleting(Object proposed) {
        return tryResume(proposed);
    }

    /** Completes with proposed unless already complete or completing (then COMPLETING_ALREADY). */
    public final Object makeCompletingIfActive(Object proposed) {
        return completeWith(proposed);
    }

    /**
     * The final state, or STATE_COMPLETING_WAITING_CHILDREN while children still run (the last one
     * to finish completes this job), or COMPLETING_ALREADY.
     */
    private Object completeWith(Object proposed) {
        ArrayList<CompletionNode> cancelNow = null;
        Throwable cancelCause = null;
        Finished finished;
        synchronized (this) {
            Object state = _state$volatile;
            if (!isIncomplete(state)) {
                return COMPLETING_ALREADY;
            }
            Pending pending = state instanceof Pending ? (Pending) state : null;
            if (pending != null && pending.completing) {
                return COMPLETING_ALREADY;
            }
            if (pending == null || !pending.hasRunningChild()) {
                finished = finish(proposed);
            } else {
                finished = null;
                pending.completing = true;
                pending.proposed = proposed;
                if (proposed instanceof HandledFailure && pending.rootCause == null) {
                    // A failing job cancels the children it waits for.
                    cancelCause = ((HandledFailure) proposed).cause;
                    pending.rootCause = cancelCause;
                    cancelNow = pending.takeTerminalNodes();
                }
            }
        }
        if (finished != null) {
            report(finished);
            return finished.finalState;
        }
        if (cancelNow != null) {
            runHandlers(cancelNow, cancelCause);
            cancelParent(cancelCause);
        }
        // A child may have finished meanwhile.
        childFinished(null);
        return AdifLotwUtils.STATE_COMPLETING_WAITING_CHILDREN;
    }

    /** Called by a child as it completes (null: just check whether all children are done). */
    private void childFinished(BoolBase child) {
        Finished finished;
        synchronized (this) {
            Object state = _state$volatile;
            if (!(state instanceof Pending)) {
                return;
            }
            Pending pending = (Pending) state;
            if (child != null) {
                for (int i = 0; i < pending.nodes.size(); i++) {
                    CompletionNode node = pending.nodes.get(i);
                    if (node instanceof FutureCompletion && ((FutureCompletion) node).owner == child) {
                        pending.nodes.remove(i);
                        break;
                    }
                }
            }
            if (!pending.completing || pending.hasRunningChild()) {
                return;
            }
            finished = finish(pending.proposed);
        }
        report(finished);
        postToThread(finished.finalState);
    }

    /** What finish decided, reported by report once the monitor is released. */
    private static final class Finished {
        final Object finalState;
        final ArrayList<CompletionNode> handlers;
        final Throwable failure;

        Finished(Object finalState, ArrayList<CompletionNode> handlers, Throwable failure) {
            this.finalState = finalState;
            this.handlers = handlers;
            this.failure = failure;
        }
    }

    /**
     * Sets the final state (called under the monitor): a failure recorded while cancelling wins
     * over the proposed result.
     */
    private Finished finish(Object proposed) {
        Object state = _state$volatile;
        Pending pending = state instanceof Pending ? (Pending) state : null;
        Throwable proposedFailure = proposed instanceof HandledFailure ? ((HandledFailure) proposed).cause : null;
        Throwable rootCause = pending != null ? pending.rootCause : null;
        Throwable finalFailure = rootCause != null ? rootCause : proposedFailure;
        Object finalState;
        if (finalFailure == null || finalFailure == proposedFailure) {
            finalState = proposed;
        } else {
            finalState = new HandledFailure(finalFailure, false);
        }
        ArrayList<CompletionNode> handlers = pending != null ? pending.takeRemainingNodes() : new ArrayList<>();
        _state$volatile = finalState;
        return new Finished(finalState, handlers, finalFailure);
    }

    /**
     * Reports a finished job: the failure goes to the parent (and is marked handled when it takes
     * it), the completion hook runs, the parent hears that this child is done, then the handlers.
     */
    private void report(Finished finished) {
        Object finalState = finished.finalState;
        Throwable failure = finished.failure;
        if (failure != null) {
            // Told again even when cancelling already told it: the parent's answer is the same.
            boolean handled = cancelParent(failure) || handleJobException(failure);
            if (handled && finalState instanceof HandledFailure) {
                UnsafeHolder.UNSAFE.putIntVolatile(finalState, HandledFailure.handledOffset, 1);
            }
        }
        resumeWith(finalState);
        Object parentHandle = _parentHandle$volatile;
        _parentHandle$volatile = NonDisposableHandle.INSTANCE;
        if (parentHandle instanceof FutureCompletion) {
            ((FutureCompletion) parentHandle).getJob().childFinished(this);
        }
        runHandlers(finished.handlers, failure);
    }

    /**
     * A failure that no parent took. A job that reports such failures itself (a launched
     * coroutine has no caller to rethrow to) does so here and answers true; others leave it to
     * whoever awaits them.
     */
    public boolean handleJobException(Throwable exception) {
        return false;
    }

    /** Hands cause to the parent; whether the failure counts as handled there. */
    private boolean cancelParent(Throwable cause) {
        if (isDeferred()) {
            return true;
        }
        boolean isCancellation = cause instanceof CancellationException;
        Object parentHandle = _parentHandle$volatile;
        if (!(parentHandle instanceof ParentAwareHandler) || parentHandle == NonDisposableHandle.INSTANCE) {
            return isCancellation;
        }
        return ((ParentAwareHandler) parentHandle).isFatal(cause) || isCancellation;
    }

    private void runHandlers(ArrayList<CompletionNode> nodes, Throwable cause) {
        RuntimeException failure = null;
        for (CompletionNode node : nodes) {
            try {
                node.handleCancellation(cause);
            } catch (Throwable th) {
                // Every handler runs; the first failure is reported once they all have.
                if (failure == null) {
                    failure = new RuntimeException("Exception in completion handler " + node + " for " + this, th);
                } else {
                    failure.addSuppressed(th);
                }
            }
        }
        if (failure != null) {
            handleCancellation(failure);
        }
    }

    /** A completion handler threw. */
    public void handleCancellation(Throwable exception) {
        throw (RuntimeException) exception;
    }

    /** Called with the final state as the job completes, before its handlers run. */
    public void resumeWith(Object state) {
    }

    /** A coroutine's own result completed the job: by default the same as any completion. */
    public void complete(Object state) {
        send(state);
    }

    public void send(Object state) {
        postToThread(state);
    }

    /** The job completed other than by its own result (children done, or cancelled). */
    public void postToThread(Object state) {
        onCompleted(state);
    }

    public void onCompleted(Object state) {
    }

    @Override
    public final ContextKey getKey() {
        return ClubLogClient.MIGRATION_3;
    }

    @Override
    public final Element observe(ContextKey key) {
        return BelletoUtils.filterIfKeyMatches(this, key);
    }

    @Override
    public final Composable then(ContextKey key) {
        return BelletoUtils.filterOrEmpty(this, key);
    }

    @Override
    public final Composable merge(Composable other) {
        return BelletoUtils.filterOrSelf(this, other);
    }

    @Override
    public final Object apply(Object initial, BinaryFunction operation) {
        return operation.apply(initial, this);
    }

    /** The name this job goes by in its description. */
    public String describe() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return describe() + '{' + _state$volatile + "}@" + Integer.toHexString(System.identityHashCode(this));
    }
}
