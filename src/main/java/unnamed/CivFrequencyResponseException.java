package unnamed;

import java.io.IOException;

/**
 * A CI-V radio answered a frequency query but not the identity query: the radio is there, at this
 * address and rate, so scanning further is pointless. Carries the frequency and the identity error.
 */
public final class CivFrequencyResponseException extends IOException {
    public final long frequencyHz;

    public CivFrequencyResponseException(long frequencyHz, IOException identityError) {
        super("Radio answered a frequency query (" + frequencyHz + " Hz) but not the identity query: "
                + identityError.getMessage(), identityError);
        this.frequencyHz = frequencyHz;
    }
}
