package unnamed;

/**
 * The continuation a suspending call resumes when it finishes or is cancelled: a Dispatcher under
 * the name the flow and resume code give their completion parameter.
 */
public interface Canceller extends Dispatcher {
}
