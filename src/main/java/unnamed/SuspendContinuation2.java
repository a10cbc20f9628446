/*
 * Holds the resume state for SuspendFunctions.suspendCall and re-enters it when resumed.
 */
package unnamed;

/** Continuation state for SuspendFunctions.suspendCall. */
public final class SuspendContinuation2 extends BaseContinuation {
    public Accessor receiver;
    public Object resultValue; public int labelBits;
    public SuspendContinuation2(Dispatcher c) { super(c); }
    @Override public final Object invokeSuspend(Object result) {
        // Setting the sign bit marks a resume before suspendCall runs again with this
        // continuation.
        resultValue = result; labelBits |= Integer.MIN_VALUE; return SuspendFunctions.suspendCall(null, null, this);
    }
}
