package unnamed;

/** Continuation state for a suspending call; resuming re-enters the call. */
public final class ResumeContinuation4
        extends BaseContinuation {

    public Object result;
    public int label;
    public Throwable failure;

    public ResumeContinuation4(Continuation2 completion) {
        super(completion);
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the high bit of label marks the re-entry as a resume with a stored result rather
        // than a fresh call.
        this.label |= 0x80000000;
        return ActivationUtils.invokeSuspending(null, null, null, this);
    }
}
