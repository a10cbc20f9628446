/*
 * Resumes a SuspendingOperation: invokeSuspend stores the incoming result, sets the top bit of
 * stateFlags, and re-enters execute with a null first argument and this continuation.
 */
package unnamed;

public final class SuspendContinuation extends BaseContinuation {
    public int[] indices;
    public Object result;
    public int stateFlags;
    public final SuspendingOperation owner;

    public SuspendContinuation(SuspendingOperation owner, Dispatcher callback) {
        super(callback);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Mark the continuation as resumed before re-entering the operation
        this.stateFlags |= Integer.MIN_VALUE;
        return owner.execute(null, this);
    }
}
