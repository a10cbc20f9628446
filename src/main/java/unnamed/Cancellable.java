package unnamed;

/**
 * Something waiting that can be cancelled with a cause; cancel reports whether this call did the
 * cancelling (false when it had already completed or been cancelled).
 */
public interface Cancellable {
    boolean cancel(Throwable cause);
}
