/*
 * Turns spectrum magnitudes into contrast values by subtracting a noise floor. While receiving,
 * the floor is a per-bin running estimate kept across calls, and snapshot and restore copy it out
 * and in. While transmitting, a one-off 35th-percentile floor is used instead and the result is
 * scaled down, leaving the receive floor untouched.
 */
package app.belleto.app;

import java.util.Arrays;

/** Shared receive/transmit waterfall contrast policy. */
final class WaterfallNoiseFloor {
    static final double TX_DISPLAY_CONTRAST_SCALE = 0.2d;

    private double[] receiveFloor;

    void reset() { receiveFloor = null; }

    void restore(double[] stored) {
        receiveFloor = stored == null ? null : stored.clone();
    }

    double[] snapshot() {
        return receiveFloor == null ? null : receiveFloor.clone();
    }

    void fillContrast(double[] magnitudes, boolean receiving, double[] out,
            double[] percentileScratch) {
        if (magnitudes == null || out == null || out.length < magnitudes.length) {
            throw new IllegalArgumentException("invalid waterfall contrast buffers");
        }
        if (!receiving) {
            double floor = percentile(magnitudes, percentileScratch, 0.35d);
            for (int i = 0; i < magnitudes.length; i++) {
                out[i] = (magnitudes[i] - floor) * TX_DISPLAY_CONTRAST_SCALE;
            }
            return;
        }
        // The floor is seeded from the first frame, and reseeded when the bin count changes, so
        // that frame's output is all zeros.
        if (receiveFloor == null || receiveFloor.length != magnitudes.length) {
            receiveFloor = magnitudes.clone();
        }
        for (int i = 0; i < magnitudes.length; i++) {
            double magnitude = magnitudes[i];
            double previous = receiveFloor[i];
            // The floor falls quickly and rises slowly. For example, with a floor of 10, a
            // magnitude of 20 gives 10.05 and a magnitude of 0 gives 8.2.
            receiveFloor[i] = magnitude < previous
                    ? previous * 0.82d + magnitude * 0.18d
                    : previous * 0.995d + magnitude * 0.005d;
            out[i] = magnitude - receiveFloor[i];
        }
    }

    static double percentile(double[] values, double[] scratch, double fraction) {
        if (values == null || values.length == 0) return 0;
        if (scratch == null || scratch.length < values.length) {
            throw new IllegalArgumentException("percentile scratch buffer is too small");
        }
        System.arraycopy(values, 0, scratch, 0, values.length);
        Arrays.sort(scratch, 0, values.length);
        // The index is (n-1)*fraction rounded and clamped. For 10 values at 0.35 that is
        // round(3.15) = 3, the fourth smallest value.
        int index = (int) Math.max(0, Math.min(
                values.length - 1,
                Math.round((values.length - 1) * fraction)));
        return scratch[index];
    }
}
