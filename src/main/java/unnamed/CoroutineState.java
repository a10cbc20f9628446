/*
 * Stores the locals and result of a suspended owner.resume call so that call can be re-entered
 * with this object.
 */
package unnamed;

// Continuation state for a suspending call into CoroutineOwner.resume.
public final class CoroutineState extends BaseContinuation {
    public final CoroutineOwner owner;
    public Composable nextContext;
    public ClubLogClient jobKey;
    public Object pending;
    public MutableRef delegate;
    public Object lastValue;
    public MutableRef context;
    public int stateMask;
    public boolean labelSet;
    public Object result;

    public CoroutineState(CoroutineOwner owner, BaseContinuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.lastValue = result;
        // OR with Integer.MIN_VALUE sets only the top bit and keeps the low bits, so 2 becomes
        // 0x80000002.
        this.stateMask |= Integer.MIN_VALUE;
        return owner.resume(false, null, this);
    }
}
