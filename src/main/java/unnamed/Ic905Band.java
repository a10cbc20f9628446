package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * Defines one radio model for CivRadio: its supported bands, the one model id it accepts, fixed
 * command arrays for audio input and output, a power scale that depends on frequency, and a power
 * cap for tuning on each band.
 */
public final class Ic905Band
        extends CivRadio {
    public static final int[] rangeLow = new int[]{26, 5, 1, 24};
    public static final int[] rangeHigh = new int[]{26, 5, 1, 36};

    /**
     * Bands not listed, including B2, fall back to 60. Example: B6CM returns 2500.
     */
    public static long powerLimit(Band b) {
        if (b == Band.B3CM) return 5000L;
        if (b == Band.B6CM) return 2500L;
        if (b == Band.B13CM) return 1000L;
        if (b == Band.B23CM) return 500L;
        if (b == Band.B70CM) return 180L;
        return 60L;
    }

    @Override
    public final double rawPowerToWatts(int n) {
        // Full-scale output depends on the current frequency.
        long frequency = this.lastFrequency;

        // A frequency of 10,000,000,000 or more gives 0.5. From 2,000,000,000 up it gives 2.0, and
        // lower gives 10.0. So 5,760,000,000 gives 2.0.
        double d = frequency >= 10000000000L ? 0.5 : (frequency >= 2000000000L ? 2.0 : 10.0);

        return CallsignFormatter.scaleToWatts(d, n);
    }

    @Override
    public final int[] audioOutputCommand() {
        // The shared static array itself is returned, so a caller that writes into it changes the
        // array for every instance.
        return rangeLow;
    }

    public static final List bands = Arrays.asList(Band.B2, Band.B70CM, Band.B23CM, Band.B13CM, Band.B6CM, Band.B3CM);

    @Override
    public final List getSupportedBands() {
        return bands;
    }

    @Override
    public final RigModel modelForId(int n) {
        // Only id 172 maps to this model, and every other id gives UNKNOWN.
        return n == 172 ? RigModel.IC905 : RigModel.UNKNOWN;
    }

    @Override
    public final int[] audioInputCommand() {
        return rangeHigh;
    }

    public Ic905Band(UsbCatPort p, int a) {
        super(p, RigModel.IC905, "IC905", a, new int[]{26, 5, 1, 39});
    }

    @Override
    public final RadioSession4 startTune(int service, Band band) {
        // Service 3 checks the band with requireTuneBand before building the plan. Both paths use
        // powerLimit for the band, the same text and a final argument of 3.
        if (service == 3) {
            IcomRadio.requireTuneBand(this, band);
            return this.buildSweepPlan(3, band, Ic905Band.powerLimit(band),
                    "per-band reduced-power/SWR qualification, including the optional CX-10G", 3);
        }
        return this.buildSweepPlan(service, band, Ic905Band.powerLimit(band),
                "per-band reduced-power/SWR qualification, including the optional CX-10G", 3);
    }
}
