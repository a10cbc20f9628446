/*
 * Dispatcher whose behaviour depends on kind. COMPLETED, kind 0, throws IllegalStateException from
 * getScheduler and submit and describes itself as complete in toString. ACTIVE, or any other kind,
 * returns EmptyContext.instance as its scheduler and discards submitted results.
 */
package unnamed;

public final class ContinuationState implements Dispatcher {
  public static final ContinuationState ACTIVE = new ContinuationState(1);
  public static final ContinuationState COMPLETED = new ContinuationState(0);

  public final int kind;

  public ContinuationState(int kind) {
    this.kind = kind;
  }

  @Override
  public Composable getScheduler() {
    switch (kind) {
      case 0:
        throw new IllegalStateException("This continuation is already complete");
      default:
        return EmptyContext.instance;
    }
  }

  @Override
  public void submit(Object result) {
    switch (kind) {
      case 0:
        throw new IllegalStateException("This continuation is already complete");
      default:
        return;
    }
  }

  private void ignore(Object result) {}

  @Override
  public String toString() {
    switch (kind) {
      case 0:
        return "This continuation is already complete";
      default:
        return super.toString();
    }
  }
}
