package unnamed;

/**
 * Key of a coroutine context element. A context holds at most one element per key; keys compare by
 * identity unless the key class says otherwise.
 */
public interface ContextKey {
}
