/*
 * Continuation frame for a suspending call on SuspendedOwner: on resume it stores the value, flags
 * label and calls owner.handle with itself so the call can continue.
 */
package unnamed;

public final class SuspendedResult extends BaseContinuation {
   public int label;
   public Object result;
   public final SuspendedOwner owner;

   public SuspendedResult(SuspendedOwner owner, BaseContinuation continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sign bit marks this continuation as being resumed.
      this.label |= Integer.MIN_VALUE;
      return this.owner.handle(this);
   }
}
