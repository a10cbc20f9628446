/*
 * Keeps, for each mode, a sliding window of recent decode time offsets and turns it into a search
 * center (the median) and a tolerance (a high percentile of distance from that median plus a
 * margin, clamped). observe feeds the windows, and centerMillis, toleranceMillis and summary read
 * them. Every non-private method synchronizes on the instance, so observation and queries can come
 * from different threads.
 */
package app.belleto.app;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;

/**
 * Learns the typical time offset of recent decodes per mode and derives a narrow
 * search window (center and tolerance) from them.
 */
final class AdaptiveDecodeSearch {
    private static final int MAX_SAMPLES = 32;
    private final EnumMap<DigitalMode, ArrayDeque<Double>> samples =
            new EnumMap<>(DigitalMode.class);

    /**
     * Spots that are suspect, non-finite or beyond 2.5 s in either direction are ignored; once
     * more than 32 samples are held, the oldest are evicted. A mode's deque may be created even
     * when no spot qualifies.
     */
    synchronized void observe(DecodeWindow window) {
        if (window == null) return;
        ArrayDeque<Double> values =
                samples.computeIfAbsent(window.mode, ignored -> new ArrayDeque<>());
        for (DecodedSpot spot : window.spots) {
            if (spot.isSuspect() || !Double.isFinite(spot.timeOffset)
                    || Math.abs(spot.timeOffset) > 2.5) {
                continue;
            }
            values.addLast(spot.timeOffset);
            while (values.size() > MAX_SAMPLES) values.removeFirst();
        }
    }

    /**
     * With no samples the center is 0; offsets 0.1, 0.3, 0.5 and 0.7 s give a median of 0.4 s,
     * which is 400 ms.
     */
    synchronized int centerMillis(DigitalMode mode) {
        ArrayList<Double> values = sorted(mode);
        if (values.isEmpty()) return 0;
        return (int) Math.round(median(values) * 1000.0);
    }

    /**
     * Fewer than four samples give the fixed 1800 ms. Offsets 0.0, 0.1, 0.2, 0.3 and 1.0 s have a
     * median of 0.2; the sorted deviations are 0, 0.1, 0.1, 0.2 and 0.8, and index floor(5*0.9)=4
     * picks 0.8, so 0.8+0.35 gives 1150 ms. Results are kept between 650 and 2500 ms.
     */
    synchronized int toleranceMillis(DigitalMode mode) {
        ArrayList<Double> values = sorted(mode);
        if (values.size() < 4) return 1800;
        double center = median(values);
        ArrayList<Double> deviations = new ArrayList<>();
        for (double value : values) deviations.add(Math.abs(value - center));
        Collections.sort(deviations);
        int index = Math.min(deviations.size() - 1,
                (int) Math.floor(deviations.size() * 0.90));
        double tolerance = Math.max(0.65, Math.min(2.50, deviations.get(index) + 0.35));
        return (int) Math.round(tolerance * 1000.0);
    }

    /**
     * centerMillis and toleranceMillis re-enter the same monitor; the sample count reads the deque
     * directly and is 0 for a mode never observed.
     */
    synchronized String summary(DigitalMode mode) {
        ArrayDeque<Double> values = samples.get(mode);
        return String.format(Locale.US,
                "adaptiveDT center=%+.2fs tolerance=%.2fs samples=%d",
                centerMillis(mode) / 1000.0, toleranceMillis(mode) / 1000.0,
                values == null ? 0 : values.size());
    }

    synchronized void clear() { samples.clear(); }

    /**
     * Sorts a copy, so the deque keeps insertion order, which eviction of the oldest sample
     * depends on.
     */
    private ArrayList<Double> sorted(DigitalMode mode) {
        ArrayDeque<Double> values = samples.get(mode);
        ArrayList<Double> result = values == null ? new ArrayList<>() : new ArrayList<>(values);
        Collections.sort(result);
        return result;
    }

    /**
     * Caller must pass a non-empty sorted list; an even count averages the two middle values.
     */
    private static double median(ArrayList<Double> sorted) {
        int middle = sorted.size() / 2;
        return sorted.size() % 2 == 0
                ? (sorted.get(middle - 1) + sorted.get(middle)) / 2.0
                : sorted.get(middle);
    }
}
