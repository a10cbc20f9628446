/*
 * Resumes a suspended collect by storing the resumed value, flagging label and calling collect
 * again with itself.
 */
package unnamed;

/** Continuation state for a suspended flow collect call. */
public final class SuspendContinuation3 extends BaseContinuation {
    public SuspendContinuation3(FlowCollector flow, BaseContinuation completion) { super(completion); this.flow = flow; }

    public final FlowCollector flow;
    public ContinuationHolder continuation;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object output) {
        this.result = output;
        // Sets bit 31 while keeping the lower bits; for example, 1 becomes 0x80000001.
        this.label = label | (1 << 31);
        return flow.collect(null, this);
    }
}
