package unnamed;

import java.util.Iterator;

/**
 * A sequence generated from a seed: the supplier gives the first value and the executor gives
 * each next value from the one before; a null value ends the sequence. It can be iterated more
 * than once, each iteration starting again from the supplier.
 */
public final class ValueSource implements Sequence {
    public final Accessor supplier;
    public final Query executor;

    public ValueSource(Accessor supplier, Query executor) {
        this.supplier = supplier;
        this.executor = executor;
    }

    @Override
    public Iterator iterator() {
        return new LazyIterator(this);
    }
}
