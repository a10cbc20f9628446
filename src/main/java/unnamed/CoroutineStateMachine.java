/*
 * Resumption state for owner.process: invokeSuspend stores the result, sets the top bit of label
 * while keeping its lower bits, and re-enters process with this object.
 */
package unnamed;

public final class CoroutineStateMachine extends BaseContinuation {
    public Object result; public String tag; public Executable cursor; public int label; public final Pipeline owner;
    public CoroutineStateMachine(Pipeline owner, BaseContinuation completion) { super(completion); this.owner = owner; }
    @Override public final Object invokeSuspend(Object obj) {
        result = obj;
        label = label | Integer.MIN_VALUE;
        return this.owner.process(null, null, this);
    } }
