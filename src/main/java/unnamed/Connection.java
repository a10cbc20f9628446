package unnamed;

import java.util.AbstractSet;

/**
 * Base of the tree's mutable sets (the collection library's abstract mutable set): a subclass gives
 * the element count through getSize() and the element operations; AbstractSet supplies equals,
 * hashCode and the bulk operations it does not override.
 */
public abstract class Connection extends AbstractSet {
    /** The int is the constructor marker the compiled subclasses pass; it carries no state. */
    public Connection(int marker) {
        super();
    }

    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
