/*
 * Holds one transmit meter reading: power in watts or percent, SWR and an optional transmit flag.
 * The shorter constructors leave percent, and in one case the transmit flag, null. The methods
 * rank and format power, preferring watts.
 */
package app.belleto.app;

import java.util.Locale;

final class RadioTxTelemetry {
    final Double powerWatts;
    final Double powerPercent;
    final Double swr;
    final Boolean transmitting;
    final String rawReply;

    RadioTxTelemetry(Double powerWatts, Double swr, String rawReply) {
        this(powerWatts, null, swr, null, rawReply);
    }

    RadioTxTelemetry(Double powerWatts, Double swr,
                     Boolean transmitting, String rawReply) {
        this(powerWatts, null, swr, transmitting, rawReply);
    }

    RadioTxTelemetry(Double powerWatts, Double powerPercent,
                     Double swr, Boolean transmitting, String rawReply) {
        this.powerWatts = powerWatts;
        this.powerPercent = powerPercent;
        this.swr = swr;
        this.transmitting = transmitting;
        this.rawReply = rawReply != null ? rawReply : "";
    }

    /**
     * Watts win whenever they are finite, so percent is consulted only when watts is null, NaN or
     * infinite. Example: 0.4 W against a 1.0 W minimum is false even if percent reads 80.
     */
    boolean hasRfPower(double minimumWatts, double minimumPercent) {
        if (powerWatts != null && Double.isFinite(powerWatts)) {
            return powerWatts >= minimumWatts;
        }
        return powerPercent != null && Double.isFinite(powerPercent)
                && powerPercent >= minimumPercent;
    }

    /**
     * -1.0 places readings with no usable power below any real one; watts and percent values are
     * ranked on the same scale.
     */
    double powerRank() {
        if (powerWatts != null && Double.isFinite(powerWatts)) return powerWatts;
        if (powerPercent != null && Double.isFinite(powerPercent)) return powerPercent;
        return -1.0;
    }

    String powerText() {
        if (powerWatts != null) return String.format(Locale.US, "%.1f W", powerWatts);
        if (powerPercent != null) return String.format(Locale.US, "%.0f%%", powerPercent);
        return "—";
    }

    /**
     * Example: 5.0 W and SWR 1.5 give "PWR 5.0 W SWR 1.50"; a null SWR leaves nothing after "SWR
     * ".
     */
    String displayText() {
        String swrText = swr == null ? ""
                : String.format(Locale.US, "%.2f", swr);
        return "PWR " + powerText() + " SWR " + swrText;
    }
}
