/*
 * On resumption, stores the result, sets the sign bit of stateFlags, and re-enters the owner's
 * invoke with this continuation.
 */
package unnamed;

public final class SuspendContinuation8 extends BaseContinuation {
    public int stateFlags;
    public Object lastValue;
    public Object result;
    public final SuspendOwner owner;

    public SuspendContinuation8(SuspendOwner owner, BaseContinuation next) {
        super(next);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // OR-ing in Integer.MIN_VALUE sets only the top bit and keeps the lower bits of
        // stateFlags.
        stateFlags |= Integer.MIN_VALUE;
        return this.owner.invoke(null, this);
    }
}
