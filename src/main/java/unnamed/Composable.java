package unnamed;

/**
 * A coroutine context: a set of elements, at most one per key. observe finds the element for a key,
 * then drops it, merge joins two contexts (the right side wins on equal keys), and apply folds over
 * the elements from the left.
 */
public interface Composable {
    Element observe(ContextKey key);

    Composable then(ContextKey key);

    Composable merge(Composable other);

    Object apply(Object initial, BinaryFunction operation);

    /** Same as merge; callers use both names. */
    default Composable plus(Composable other) {
        return merge(other);
    }

    /** Same as observe; callers use these names too. */
    default Element get(ContextKey key) {
        return observe(key);
    }

    default Element lookup(ContextKey key) {
        return observe(key);
    }

    /** Same as apply; callers use this name too. */
    default Object fold(Object initial, BinaryFunction operation) {
        return apply(initial, operation);
    }
}
