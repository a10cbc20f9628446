/*
 * Continuation that, when resumed, stores the result, sets the sign bit of labelBits and re-enters
 * owner.execute with itself and a null first argument.
 */
package unnamed;

public final class ResumingContinuation extends BaseContinuation {
    public Flow2 caller;
    public int labelBits;
    public final SuspendModule owner;
    public Object result;
    public TransactionMode resultValue;

    public ResumingContinuation(SuspendModule owner, BaseContinuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
