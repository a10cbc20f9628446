/*
 * Resumes a suspended call on its owner: invokeSuspend records the result, marks the state, calls
 * the owner again with itself, and wraps any result other than the suspension marker in a
 * ValueHolder3.
 */
package unnamed;

public final class SuspendingCall extends BaseContinuation {
    public final Owner2 owner;
    public Object input;
    public int labelState;

    public SuspendingCall(Owner2 owner, BaseContinuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.input = result;
        // Flag the continuation as resumed
        this.labelState |= Integer.MIN_VALUE;
        Object tmpResult = this.owner.D(null, 0, 0L, this);
        return tmpResult == CoroutineSingletons.COROUTINE_SUSPENDED ? tmpResult : new ValueHolder3(tmpResult);
    }
}
