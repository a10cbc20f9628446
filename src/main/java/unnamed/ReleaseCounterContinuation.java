/*
 * Continuation lambda that decrements the owning registry's observerCount when it runs. apply
 * ignores its first two arguments, builds a fresh instance bound to the third as dispatcher, and
 * runs invokeSuspend at once with Unit. invokeSuspend first passes its incoming result to
 * ActivationUtils.throwIfFailure.
 */
package unnamed;

import kotlin.Unit;

public final class ReleaseCounterContinuation extends LambdaBase
    implements TriFunction {
  public final TableObserverRegistry owner;

  public ReleaseCounterContinuation(
      TableObserverRegistry owner, Dispatcher dispatcher2) {
    super(3, dispatcher2);
    this.owner = owner;
  }

  @Override
  public final Object apply(Object mapper,
      Object th2, Object dispatcher2) {
    ReleaseCounterContinuation dispatcher =
        new ReleaseCounterContinuation(this.owner,
            (Dispatcher) dispatcher2);
    return dispatcher.invokeSuspend(Unit.INSTANCE);
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    ActivationUtils.throwIfFailure(obj);
    this.owner.observerCount.decrementAndGet();
    return Unit.INSTANCE;
  }
}
