package unnamed;

import java.util.Iterator;

/** Iterable over an array or an element source, chosen by kind. */
public final class ObjectIterable implements Iterable, CharSource {
    public final Object source;
    public final int kind;

    public ObjectIterable(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        // Kind 0 requires an Object[] source, and any other kind requires an ElementSource.
        // Otherwise iterator() throws ClassCastException.
        switch (kind) {
            case 0: return new ReadOnlyIterator(1, (Object[]) source);
            default: return new ElementSourceIterator((ElementSource) source);
        }
    }
}
