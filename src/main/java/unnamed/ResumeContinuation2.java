/*
 * Continuation for a SuspendingOperation. When resumed it keeps the result, sets the sign bit of
 * label, and calls the owner again with null and itself, so the operation resumes from the state
 * saved here.
 */
package unnamed;

public final class ResumeContinuation2 extends BaseContinuation {
    public SuspendingOperation savedOperation;
    public Object result;
    public int label;
    public final SuspendingOperation owner;

    public ResumeContinuation2(SuspendingOperation owner, Canceller continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Only the sign bit is set; the low bits of label keep their current value.
        this.label |= Integer.MIN_VALUE;
        return owner.invoke(null, this);
    }
}
