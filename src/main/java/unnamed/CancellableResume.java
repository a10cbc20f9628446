/*
 * Runs when the awaited work is cancelled and tries to pass the continuation and token to the next
 * handler. If no handler takes it, it dispatches a CodedFailure to the continuation's delegate,
 * tries the next handler once more, and otherwise completes the owner with the result
 * resolveResult builds.
 */
package unnamed;

public final class CancellableResume extends CompletionNode {
    public final ResumeOwner owner;
    public final ResumeTarget cont;
    public final FutureCompletion handler;
    public final Object token;

    public CancellableResume(ResumeOwner owner, ResumeTarget cont, FutureCompletion handler, Object token) {
        this.owner = owner;
        this.cont = cont;
        this.handler = handler;
        this.token = token;
    }

    @Override
    public final boolean isTerminal() {
        // This node never reports itself as terminal.
        return false;
    }

    @Override
    public final void handleCancellation(Throwable cause) {
        ResumeTarget continuation = cont;
        ResumeOwner outer = owner;
        Object value = token;
        FutureCompletion next = ResumeOwner.nextHandler(handler);
        if (next != null && outer.tryResume(continuation, next, value)) {
            return;
        }
        // The failure with code 2 is dispatched only after the first hand-off was refused or no
        // next handler existed.
        continuation.delegate.dispatch(new CodedFailure(2), 2);
        FutureCompletion next2 = ResumeOwner.nextHandler(handler);
        if (next2 == null || !outer.tryResume(continuation, next2, value)) {
            outer.completeWith(outer.resolveResult(continuation, value));
        }
    }
}
