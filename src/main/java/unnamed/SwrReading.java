package unnamed;

/**
 * One SWR meter sample taken while a sweep carrier is keyed: SWR, forward power in watts, and
 * whether the radio marked the sample valid (null when it does not say).
 */
public final class SwrReading {
    public final Double swr;
    public final Double power;
    public final Boolean valid;

    public SwrReading(Double swr, Double power, Boolean valid) {
        this.swr = swr;
        this.power = power;
        this.valid = valid;
    }
}
