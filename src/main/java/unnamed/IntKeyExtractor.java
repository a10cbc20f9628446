package unnamed;

import java.util.function.ToIntFunction;

/**
 * Whole-number ranking keys of the audio slot finder, beside DoubleKeyExtractor's costs: mode 2
 * is a group's width and mode 3 its first position in Hz; mode 4 is how many busy hits a single
 * position had and mode 5 its position in Hz. Mode 1 is an activity reference's entry order.
 */
public final class IntKeyExtractor implements ToIntFunction {
    public final int mode;

    public IntKeyExtractor(int mode) {
        this.mode = mode;
    }

    @Override
    public final int applyAsInt(Object value) {
        switch (mode) {
            case 1:
                return ((ActivityReference) value).order;
            case 2:
                return ((CandidateGroup) value).width;
            case 3:
                return ((CandidateGroup) value).startHz;
            case 4:
                return ((SignalReading) value).sample.busyCount;
            case 5:
                return ((SignalReading) value).index;
            default:
                throw new IllegalStateException("Unknown key " + mode);
        }
    }
}
