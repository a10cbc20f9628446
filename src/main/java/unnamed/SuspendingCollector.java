/*
 * Continuation frame for AdifLotwUtils.collect: invokeSuspend saves the resumed result, sets
 * label's sign bit and calls collect again with this frame.
 */
package unnamed;

public final class SuspendingCollector extends BaseContinuation {
    public int label; public boolean started;
    public Object result;
    public Scheduler scope;
    public DatabaseQuery3 collector;
    public SuspendingCollector(Dispatcher completion) { super(completion); }
    @Override public final Object invokeSuspend(Object result) { this.result = result; this.label |= Integer.MIN_VALUE; return AdifLotwUtils.collect(null, false, null, this); }
}
