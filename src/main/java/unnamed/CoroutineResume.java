/*
 * Holds the state of a suspended call. invokeSuspend stores the incoming result, sets the top bit
 * of label, and re-enters the owner's resume with this same object.
 */
package unnamed;

/** Continuation that stores its result and resumes through its owner. */
public final class CoroutineResume extends BaseContinuation {
    public AppLogger completion;
    public Object result;
    public int label;
    public final ResumeOwner owner;

    public CoroutineResume(ResumeOwner owner, BaseContinuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        return owner.resume(this);
    }
}
