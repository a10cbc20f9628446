package unnamed;

import java.util.function.ToDoubleFunction;

/**
 * The cost that the audio slot finder ranks free positions by (lower is better): mode 3 reads it
 * from a group's central member, mode 4 from a single position.
 */
public final class DoubleKeyExtractor implements ToDoubleFunction {
    public final int mode;

    public DoubleKeyExtractor(int mode) {
        this.mode = mode;
    }

    @Override
    public final double applyAsDouble(Object value) {
        switch (mode) {
            case 3:
                return ((CandidateGroup) value).best.weight;
            case 4:
                return ((SignalReading) value).weight;
            default:
                throw new IllegalStateException("Unknown key " + mode);
        }
    }
}
