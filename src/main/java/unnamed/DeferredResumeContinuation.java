/*
 * Resumption state for Fetcher.fetch: invokeSuspend stores the value it resumes with and calls
 * fetch again with itself, so fetch can read its saved label and fields.
 */
package unnamed;

/**
 * Continuation for {@link Fetcher#fetch}.
 */
public final class DeferredResumeContinuation extends BaseContinuation
{
    public DeferredResumeContinuation(
        final Fetcher outer,
        final BaseContinuation completion
    ) {
        super(completion);
        this.outer = outer;
    }

    public final Fetcher outer;
    public Object result;

    @Override
    public Object invokeSuspend(
        final Object one
    ) {
        this.result = one;
        label |= Integer.MIN_VALUE;
        return outer.fetch(false, this);
    }
    public Flow2 session;
    public boolean isCancelling;
    public int label;

}
