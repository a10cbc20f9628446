package unnamed;

/**
 * Predicate over the values a sender hands on; matches returns true when the value passes (for
 * a sender, when it took the value).
 */
public interface Filter<T> {
   boolean matches(T task);
}
