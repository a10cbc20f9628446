/*
 * Continuation frame that records the resumed result and re-enters its owner with itself.
 */
package unnamed;

public final class ResumeContinuation extends BaseContinuation {
    public final ContinuationInvoker owner;
    public Object result;
    public int suspendState;

    public ResumeContinuation(ContinuationInvoker invoker, BaseContinuation continuation) {
        super(continuation);
        this.owner = invoker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of suspendState, keeping the low 31 bits, before handing control back
        // to the owner.
        this.suspendState |= Integer.MIN_VALUE;
        return this.owner.invoke(this);
    }
}
