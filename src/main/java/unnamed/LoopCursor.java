package unnamed;

/**
 * The iterator of a channel (the ChannelIterator of the coroutine copy): hasNext suspends until an
 * element arrives or the channel closes, and answers Boolean.TRUE or Boolean.FALSE (or the
 * suspension marker); next then returns the element that hasNext found.
 */
public interface LoopCursor {
    Object hasNext(Dispatcher continuation);

    Object next();
}
