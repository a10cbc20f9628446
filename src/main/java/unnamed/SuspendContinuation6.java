/*
 * Stores the value a suspended call resumes with, then hands itself to owner.continueWith with a
 * null first argument.
 */
package unnamed;

/** Continuation adapter that forwards resumed values back to its owner. */
public final class SuspendContinuation6 extends BaseContinuation {
    public final ContinuationOwner owner;
    public Object result;
    public int label;

    public SuspendContinuation6(ContinuationOwner owner, Dispatcher continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label, leaving its lower bits unchanged.
        this.label |= Integer.MIN_VALUE;
        return this.owner.continueWith(null, this);
    }
}
