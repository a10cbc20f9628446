/*
 * Resumes a suspended call into owner.await: invokeSuspend stores the incoming result, sets the
 * sign bit of label, calls await again with this frame, and returns the suspended marker.
 */
package unnamed;

public final class SuspendingContinuation extends BaseContinuation {
   public int label;
   public Object result;
   public final SelectionState owner;

   public SuspendingContinuation(SelectionState owner, BaseContinuation completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      this.owner.await(null, this);
      return CoroutineSingletons.COROUTINE_SUSPENDED;
   }
}
