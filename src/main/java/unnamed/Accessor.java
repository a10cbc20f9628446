package unnamed;

/**
 * A deferred computation with no argument: lazy initializers, database transactions and cleanup
 * steps run it once when their value is needed.
 */
public interface Accessor {
    Object execute();
}
