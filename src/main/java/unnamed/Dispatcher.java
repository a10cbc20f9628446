/*
 * Takes events through submit and exposes a Composable scheduler.
 */
package unnamed;

public interface Dispatcher {
    void submit(Object event);

    Composable getScheduler();
}
