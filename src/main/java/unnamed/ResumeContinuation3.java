package unnamed;

/**
 * Continuation wrapper that stores the coroutine result and resumes the suspended method.
 */
public final class ResumeContinuation3 extends BaseContinuation {
    public final Owner2 owner;
    public int label;
    public Object result;

    public ResumeContinuation3(Owner2 owner, BaseContinuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        result = value;
        // The sign bit marks this call as a resumption, and the lower bits keep the state label.
        label |= Integer.MIN_VALUE;
        Object outcome = Owner2.runSuspended(owner, this);
        // The suspension marker is passed through unchanged; any other outcome is wrapped in a
        // ResultBox.
        if (outcome == CoroutineMarker.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new ResultBox(outcome);
    }
}
