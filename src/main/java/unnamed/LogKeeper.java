package unnamed;

/**
 * The activity's log keeper (MainActivity.logKeeper); the attach wraps it in the shared action
 * of kind 2 that the app's storage set keeps.
 */
public final class LogKeeper {
}
