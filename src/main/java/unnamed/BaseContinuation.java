package unnamed;

import java.io.Serializable;

/**
 * The state machine behind a suspend function. invokeSuspend runs the next step; a step that
 * returns COROUTINE_SUSPENDED resumes later through this continuation, any other result (a value or
 * a Failure) is handed up to the completion.
 */
public abstract class BaseContinuation implements Dispatcher, Serializable {
    public final Dispatcher completion;
    /** This continuation wrapped by its context's dispatcher, made once on first use. */
    public transient Dispatcher intercepted;

    public BaseContinuation(Dispatcher completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    /** A continuation runs in the context of the call that is waiting for it. */
    @Override
    public Composable getScheduler() {
        if (completion == null) {
            throw new IllegalStateException("This continuation has no completion and so no context");
        }
        return completion.getScheduler();
    }

    public Composable getContext() {
        return getScheduler();
    }

    @Override
    public final void submit(Object result) {
        resumeWith(result);
    }

    /**
     * Runs the steps in a loop rather than by recursion, so a long chain of finished inner calls
     * does not grow the stack.
     */
    public final void resumeWith(Object result) {
        BaseContinuation current = this;
        Object param = result;
        while (true) {
            Dispatcher next = current.completion;
            if (next == null) {
                throw new IllegalStateException("Trying to resume a continuation without completion");
            }
            Object outcome;
            try {
                outcome = current.invokeSuspend(param);
                if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return;
                }
            } catch (Throwable failure) {
                outcome = new Failure(failure);
            }
            if (next instanceof BaseContinuation) {
                current = (BaseContinuation) next;
                param = outcome;
            } else {
                next.submit(outcome);
                return;
            }
        }
    }

    @Override
    public String toString() {
        return "Continuation at " + getClass().getName();
    }
}
