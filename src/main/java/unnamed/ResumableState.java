/*
 * Keeps the resumed value and a state mask; invokeSuspend stores the value, sets the top bit of
 * stateMask and re-enters owner.resume with null and this object.
 */
package unnamed;

// Continuation state for a suspending call into SuspendOwner.resume.
public final class ResumableState extends BaseContinuation {
    public Mapper context;
    public final SuspendOwner owner;
    public int stateMask;
    public Object value;

    public ResumableState(SuspendOwner owner, Dispatcher completion) {
        super(completion);
        this.owner = owner;
    }

    @Override public final Object invokeSuspend(Object value) {
        this.value = value;
        this.stateMask |= Integer.MIN_VALUE;
        return this.owner.resume(null, this);
    }
}
