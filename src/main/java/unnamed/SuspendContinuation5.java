/*
 * Continuation frame for the owner's suspending await. It keeps the resumed result and a state
 * label, and on resume it calls back into await with itself so the call can pick up where it
 * stopped.
 */
package unnamed;

public final class SuspendContinuation5 extends BaseContinuation
{
	public ClockHost state;
	public Object result;
	public int label;
	public final SuspendingSource owner;

	public SuspendContinuation5(final SuspendingSource owner, final BaseContinuation completion) {
		super(completion);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(final Object result) {
		this.result = result;
		// Flag the continuation as resumed before re-entering the suspending call
		this.label |= Integer.MIN_VALUE;
		return this.owner.await(this);
	}
}
