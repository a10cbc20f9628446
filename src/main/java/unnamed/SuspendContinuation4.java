/*
 * Continuation frame for a suspended call on the target; resuming stores the result, sets the
 * state's top bit and re-enters resume with this frame.
 */
package unnamed;

public final class SuspendContinuation4 extends BaseContinuation {
	public final SuspendTarget target;
	public Object result;
	public RequestHandler2 handler;
	public int label;
	public String key;
	public String[] values;
	public int index;
	public int state;
	public SuspendContinuation4(SuspendTarget ref, BaseContinuation cont) {
		super(cont);
		target = ref;
	}
	@Override public final Object invokeSuspend(Object obj) {
		result = obj;
		state |= Integer.MIN_VALUE;
		return target.resume(null, 0, this);
	}
}
