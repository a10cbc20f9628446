package unnamed;

/**
 * One RF power readback: the setting the radio reports (value), the power source its limits
 * depend on, and the level the setting stands for on the band read (width).
 */
public final class RfReading {
    public final int value;
    public final PowerSource source;
    public final int width;

    public RfReading(int value, PowerSource source, int width) {
        this.value = value;
        this.source = source;
        this.width = width;
    }
}
