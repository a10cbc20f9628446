/*
 * Wraps a Sequence so it can be iterated once. iterator() atomically takes the source and leaves
 * null, so only the first caller, across threads too, gets the real iterator. Later calls raise an
 * illegal-state message.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class SingleUseSequence implements Sequence {
    public final AtomicReference source;

    public SingleUseSequence(Sequence source) {
        this.source = new AtomicReference<>(source);
    }

    @Override
    public final Iterator iterator() {
        Sequence value = (Sequence)
                source.getAndSet(null);
        if (value != null) {
            Iterator iterator = value.iterator();
            return iterator;
        }
        SpotClient.raiseStateMessage("This sequence can be consumed only once.");
        return null;
    }

}
