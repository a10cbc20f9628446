package unnamed;

import java.util.function.LongSupplier;

/**
 * A context value paired with the clock it is read against: the hunter's review step reads the
 * session host in value, and the RX recovery reads the time through the pair as a LongSupplier.
 */
public class ContextPair implements LongSupplier {
    public final Object value;
    public final LongSupplier clock;

    public ContextPair(Object value, LongSupplier clock) {
        this.value = value;
        this.clock = clock;
    }

    @Override
    public long getAsLong() {
        return clock.getAsLong();
    }
}
