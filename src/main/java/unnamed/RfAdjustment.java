package unnamed;

/**
 * An RF power change ready to send: the raw 0-255 power value and the radio context (frequency,
 * model, band and power source) it was computed for.
 */
public final class RfAdjustment {
    public final int power;
    public final ScheduledRequestKey target;

    public RfAdjustment(int power, ScheduledRequestKey target) {
        this.power = power;
        this.target = target;
    }
}
