/*
 * Returns whichever StampedValue has the larger stamp, the applied one or the one captured at
 * construction; a tie keeps the captured value.
 */
package unnamed;

import java.util.function.UnaryOperator;

public final class LatestStampOperator implements UnaryOperator {
    public final StampedValue initial;

    public LatestStampOperator(StampedValue initial) {
        this.initial = initial;
    }

    @Override
    public final Object apply(Object value) {
        StampedValue candidate = (StampedValue) value;
        return (candidate.stamp > this.initial.stamp) ? candidate : this.initial;
    }
}
