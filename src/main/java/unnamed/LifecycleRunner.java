/*
 * Runs a lifecycle task and turns a RuntimeException or LinkageError into an error message on the
 * host that names the state; a failure while showing that message is dropped.
 */
package unnamed;

public final class LifecycleRunner {

  public final MainActivityBridge host;
  /**
   * TransmitStopAlert reads this flag and shows no alert while it is false.
   */
  public volatile boolean running;
  public boolean failed;

  public LifecycleRunner(MainActivityBridge host) {
    this.host = host;
  }

  public void runSafely(Runnable task, String state) {
    try {
      task.run();
    } catch (RuntimeException | LinkageError error) {
      try {
        host.showError("Lifecycle " + state + " failed: " + error);
      } catch (RuntimeException | LinkageError ignored) {
      }
    }
  }
}
