/*
 * Coalesces refresh requests: request returns true only for the first call since the last flush or
 * cancel, and flush advances the generation only when something was pending.
 */
package app.belleto.app;

final class PresentationRefreshBatch {
  private int generation;
  private boolean pending;

  synchronized boolean request() {
    if (pending) return false;
    pending = true;
    return true;
  }

  synchronized int flush() {
    if (!pending) return generation;
    pending = false;
    generation++;
    return generation;
  }

  synchronized void cancel() {
    pending = false;
  }

  synchronized boolean pending() {
    return pending;
  }

  synchronized int generation() {
    return generation;
  }
}
