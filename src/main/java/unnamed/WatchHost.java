package unnamed;

/**
 * A slot of the activity's decode watch (MainActivity.watchHost and watchList): the attach puts
 * the watch controller that serves it into controller.
 */
public final class WatchHost {
    public WatchController controller;
}
