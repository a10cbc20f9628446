package unnamed;

import java.util.function.ToLongFunction;

/**
 * Sort key of a sweep point: its distance in hertz from the plan's target frequency, so the
 * sweep starts nearest the frequency the mode uses on the band.
 */
public final class LongDistanceFunction implements ToLongFunction {
    public final SweepPlan plan;

    public LongDistanceFunction(SweepPlan plan) {
        this.plan = plan;
    }

    @Override
    public final long applyAsLong(Object point) {
        return Math.abs(((Long) point).longValue() - plan.targetFrequency);
    }
}
