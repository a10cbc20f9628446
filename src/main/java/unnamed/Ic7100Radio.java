package unnamed;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

/** Implements IC-7100-specific CI-V addressing, mode values, and capabilities. */
public final class Ic7100Radio extends CivRadio {
    /**
     * Arrays.asList gives a fixed-size list in the order listed below.
     */
    public static final List bands;
    public static final int[] codesPrimary = new int[] { 26, 5, 0x00, 0x85 };
    @NonNull
    public static final int[] codesSecondary = new int[] { 26, 5, 0x00, 0x89 };

    /** Creates an IC-7100 driver with its CI-V address. */
    public Ic7100Radio(final UsbCatPort port, final int address) {
        super(port, RigModel.IC7100, "IC7100", address, new int[]{26, 5, 0x00, 0x91});
    }

    /** Maps the model ID byte to IC-7100, anything else to UNKNOWN. */
    @Override
    public final RigModel modelForId(final int idByte) {
        // Only ID byte 136 is recognised as this model.
        if (idByte == 136) {
            return RigModel.IC7100;
        }
        return RigModel.UNKNOWN;
    }

    /** Scales raw TX power against a 35/50/100 W maximum chosen by the current frequency. */
    @Override
    public final double rawPowerToWatts(int rawValue) {
        // For example, a lastFrequency of 145,000,000 is at least 100,000,000 but under
        // 400,000,000, so the maximum is 50 W.
        final double maximum = lastFrequency >= 400_000_000L ? 35.0 : lastFrequency >= 100_000_000L ? 50.0 : 100.0;
        return CallsignFormatter.powerToWatts(maximum, rawValue);
    }

    @NonNull
    @Override
    public final int[] audioOutputCommand() {
        // The shared array itself is returned, not a copy.
        return codesPrimary;
    }

    @NonNull
    @Override
    public final List getSupportedBands() {
        return bands;
    }

    @NonNull
    @Override
    public final int[] audioInputCommand() {
        return codesSecondary;
    }

    @Override
    public final int getDataModSource() {
        return 3;
    }

    /** Builds the reduced-power/SWR qualification; kind 3 first checks the band against this model. */
    @NonNull
    @Override
    public final RadioSession4 startTune(final int band, final @NonNull Band startFreq) {
        // Only kind 3 checks the band against the model before the plan is built.
        if (band == 3) {
            IcomRadio.requireTuneBand(this, startFreq);
        }
        // Qualification lasts 180 minutes for B70CM, 60 for B2, and 30 for every other band.
        long minutes = 30L;
        final long durationMinutes;
        if (startFreq == Band.B70CM) {
            minutes = 180L;
        } else if (startFreq == Band.B2) {
            minutes = 60L;
        }
        durationMinutes = minutes;
        return buildSweepPlan(band, startFreq, durationMinutes, "model- and band-specific reduced-power/SWR qualification", 2);
    }

    static {
        bands = Arrays.asList(new Band[] {
            Band.B160,
            Band.B80,
            Band.B60,
            Band.B40,
            Band.B30,
            Band.B20,
            Band.B17,
            Band.B15,
            Band.B12,
            Band.B10,
            Band.B6,
            Band.B2,
            Band.B70CM
        });
    }
}
