/*
 * Continuation whose resume stores the result, marks the state and runs owner.suspendOn again with
 * itself; the remaining fields hold values kept between suspensions.
 */
package unnamed;

public final class StateMachineContinuation extends BaseContinuation {
   public CoroutineRunner machine;
   public BoolBase target;
   public ResultHolder2 scope;
   public int state;
   public Object result;
   public Object pendingValue;
   public final CoroutineRunner owner;
   public Mapper dispatcher;

   public StateMachineContinuation(CoroutineRunner owner, Dispatcher completion) {
      super(completion);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets the top bit of state while keeping the lower bits intact.
      this.state |= 0x80000000;
      return this.owner.suspendOn(null, this);
   }
}
