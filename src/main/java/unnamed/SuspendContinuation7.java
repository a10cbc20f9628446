/*
 * Holds the resumable frame for the module's suspend call: invokeSuspend stores the resumed
 * result, sets the sign bit of stateFlags, and re-enters module.invoke with this frame so it
 * continues from there.
 */
package unnamed;

public final class SuspendContinuation7 extends BaseContinuation {
    public final SuspendModule module;
    public Query owner;
    public ContextHolder context;
    public String tag;
    public Object result;
    public int stateFlags;

    public SuspendContinuation7(SuspendModule module, BaseContinuation continuation) {
        super(continuation);
        this.module = module;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.stateFlags |= Integer.MIN_VALUE;
        return module.invoke(null, null, this);
    }
}
