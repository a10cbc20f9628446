/*
 * Resumes a suspended call: it stores the resumed result, sets the top bit of label, and re-enters
 * function.invoke with a null first argument and itself.
 */
package unnamed;

public final class CoroutineContinuation extends BaseContinuation {
    public final SuspendFunction function;
    public int label;
    public Object result;
    public Dispatcher value;

    public CoroutineContinuation(SuspendFunction suspendFunction, Dispatcher completion) {
        super(completion);
        this.function = suspendFunction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // OR-ing in Integer.MIN_VALUE keeps the low bits, so label 2 becomes 0x80000002.
        this.label |= Integer.MIN_VALUE;
        return this.function.invoke(null, this);
    }
}
