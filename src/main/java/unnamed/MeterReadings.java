package unnamed;

import java.util.Locale;

/**
 * One read of a radio's TX meters. Each value is null when the radio did not report it, so a
 * failed query for one meter leaves the others usable.
 */
public final class MeterReadings {
    /** Forward power in watts. */
    public final Double power;
    /** Power meter deflection, 0 to 100. */
    public final Double powerPercent;
    /** SWR ratio; infinite when the meter is at its end stop. */
    public final Double swr;
    /** Whether the radio reports that it is transmitting. */
    public final Boolean transmitting;
    /** Whether the radio reports that its high-SWR protection has tripped. */
    public final Boolean swrLock;
    /** ALC meter deflection, 0 to 100. */
    public final Double alcPercent;
    /** The radio's raw answers, for the logs. */
    public final String raw;
    /**
     * Whether the power meter reads against the radio's full-scale power; null when the radio
     * does not say. The TX meter scales its graph live unless this is FALSE.
     */
    public final Boolean powerFullScale;

    public MeterReadings(Double power, Double powerPercent, Double swr, Boolean transmitting, Boolean swrLock,
            Double alcPercent, String raw) {
        this(power, powerPercent, swr, transmitting, swrLock, alcPercent, raw, null);
    }

    public MeterReadings(Double power, Double powerPercent, Double swr, Boolean transmitting, Boolean swrLock,
            Double alcPercent, String raw, Boolean powerFullScale) {
        this.power = power;
        this.powerPercent = powerPercent;
        this.swr = swr;
        this.transmitting = transmitting;
        this.swrLock = swrLock;
        this.alcPercent = alcPercent;
        this.raw = raw;
        this.powerFullScale = powerFullScale;
    }

    /**
     * The forward power for the meter line: watts when known, else the meter percentage, else
     * dashes. For example 4.96 W shows as "5.0 W" and a 40 percent deflection as "40%".
     */
    public String powerLabel() {
        if (power != null && Double.isFinite(power)) {
            return String.format(Locale.US, "%.1f W", power);
        }
        if (powerPercent != null && Double.isFinite(powerPercent)) {
            return String.format(Locale.US, "%.0f%%", powerPercent);
        }
        return "--";
    }

    public String formatPower() {
        return powerLabel();
    }

    /** Power, SWR and TX state on one line, for the logs. */
    public String summary() {
        String swrText = swr == null ? "--" : String.format(Locale.US, "%.2f", swr);
        String txText = transmitting == null ? "?" : transmitting ? "TX" : "RX";
        return "PWR " + powerLabel() + " SWR " + swrText + " " + txText;
    }

    /** The label followed by the count, as in "Spots 12". */
    public static String withLabel(int count, String label) {
        return label + count;
    }

    @Override
    public String toString() {
        return summary() + " raw=" + raw;
    }
}
