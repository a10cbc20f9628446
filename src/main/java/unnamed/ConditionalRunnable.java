/*
 * Runs the wrapped action only if the shared flag is true when run is called, so clearing the flag
 * beforehand cancels a queued run. Every mode value goes through that same check.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ConditionalRunnable implements Runnable {
  public final AtomicBoolean flag;
  public final Runnable action;
  public final int mode;

  public ConditionalRunnable(AtomicBoolean flag, Runnable action, int mode) {
    this.mode = mode;
    this.flag = flag;
    this.action = action;
  }

  @Override
  public void run() {
    switch (mode) {
      case 2 -> {
        if (flag.get()) {
          action.run();
        }
      }
      case 1 -> {
        if (flag.get()) {
          action.run();
        }
      }
      default -> {
        if (flag.get()) {
          action.run();
        }
      }
    }
  }
}
