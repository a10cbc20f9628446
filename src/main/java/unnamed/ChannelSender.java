package unnamed;

/**
 * The collector side of a flow: apply takes one emitted value. It returns COROUTINE_SUSPENDED when
 * the collector suspends (it then resumes through the continuation), anything else once the value
 * has been handled.
 */
public interface ChannelSender {
    Object apply(Object value, Continuation2 continuation);
}
