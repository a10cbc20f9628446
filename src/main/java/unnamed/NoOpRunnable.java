/*
 * A Runnable whose run does nothing.
 */
package unnamed;

public final class NoOpRunnable implements Runnable {
    public NoOpRunnable() {
    }

    @Override
    public void run() {
    }
}
