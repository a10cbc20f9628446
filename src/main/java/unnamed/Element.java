package unnamed;

/**
 * One entry of a Composable context: a context holding only itself, found again by its key.
 */
public interface Element extends Composable {
    ContextKey getKey();

    /** This element when its key is the one asked for, else null. */
    Element observe(ContextKey key);
}
