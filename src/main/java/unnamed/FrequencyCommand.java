package unnamed;

import java.io.IOException;

/**
 * Tunes the Tune session's radio to one dial frequency (an SWR sweep point), run on the hub's
 * device thread like DeviceCommand; returns the frequency state the radio reports back.
 */
public final class FrequencyCommand implements ThrowingFunction {
    public final RadioSession4 target;
    public final long frequencyHz;
    public final int kind;

    public FrequencyCommand(RadioSession4 target, long frequencyHz, int kind) {
        this.target = target;
        this.frequencyHz = frequencyHz;
        this.kind = kind;
    }

    @Override
    public final Object apply(RuntimeServiceHub hub) throws IOException {
        return target.setFrequency(frequencyHz);
    }
}
