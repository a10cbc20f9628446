package unnamed;

/**
 * The state of the decode-watch coordinator (the delegate of MainActivity.watchStatus), as
 * MainActivityBridge.getWatchStatus hands it out. No code reads a member of it yet; the class
 * gives that result its type.
 */
public final class WatchState {
}
