/*
 * Continuation for a suspended receive on a buffered channel. On resumption it records the value,
 * sets the sign bit of label and calls receiveCatching again. It passes a suspension marker
 * straight back and wraps any finished result in a ResultBox.
 */
package unnamed;

/**
 * Continuation wrapper that stores the coroutine result and resumes the suspended method.
 */
public final class ResumeContinuation3 extends BaseContinuation {
    public final BufferedChannel owner;
    public int label;
    public Object result;

    public ResumeContinuation3(BufferedChannel owner, BaseContinuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object value) {
        result = value;
        label |= Integer.MIN_VALUE;
        Object outcome = owner.receiveCatching(this);
        if (outcome == CoroutineMarker.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new ResultBox(outcome);
    }
}
