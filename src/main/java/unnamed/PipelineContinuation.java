/*
 * Resumption state for Pipeline.process: invokeSuspend records the resume value and calls process
 * again with null arguments and itself, leaving label and resumeCount for process to read.
 */
package unnamed;

/**
 * Continuation for {@link Pipeline#process}.
 */
public final class PipelineContinuation extends BaseContinuation
{
    public PipelineContinuation(
        final Pipeline outer,
        final BaseContinuation completion
    ) {
        super(completion);
        this.outer = outer;
    }

    public final Pipeline outer;
    public Object result;
    public int label;
    public int resumeCount;

    @Override
    public Object invokeSuspend(
        final Object one
    ) {
        this.result = one;
        label |= Integer.MIN_VALUE;
        return outer.process(null, null, this);
    }

}
