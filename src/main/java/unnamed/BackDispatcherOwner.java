package unnamed;

/**
 * What hands out an activity's back dispatcher: the lazily made back-dispatch holder that the
 * workspace registers its back handler with.
 */
public interface BackDispatcherOwner {
    BackDispatcher getDispatcher();
}
