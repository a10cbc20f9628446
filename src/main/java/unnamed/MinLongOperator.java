/*
 * Returns the smaller of two longs, for minimum reductions.
 */
package unnamed;

import java.util.function.LongBinaryOperator;

public final class MinLongOperator implements LongBinaryOperator {
    @Override
    public long applyAsLong(long left, long right) {
        return Math.min(left, right);
    }
}
