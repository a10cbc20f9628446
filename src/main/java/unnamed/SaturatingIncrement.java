/*
 * Adds one to a long but holds at Long.MAX_VALUE instead of wrapping to Long.MIN_VALUE.
 */
package unnamed;

import java.util.function.LongUnaryOperator;

public final class SaturatingIncrement implements LongUnaryOperator {
    @Override
    public final long applyAsLong(long value) {
        return value == Long.MAX_VALUE ? value : value + 1;
    }
}
