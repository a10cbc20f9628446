package unnamed;

import java.util.function.LongUnaryOperator;

/**
 * Adds one to a counter but stops at Long.MAX_VALUE, so a counter that has run for a very long
 * time never wraps to a negative count.
 */
public final class IncrementOperator implements LongUnaryOperator {
    @Override
    public long applyAsLong(long value) {
        return value == Long.MAX_VALUE ? value : value + 1L;
    }
}
