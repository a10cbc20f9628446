/*
 * Keeps a rolling window of recent time offsets and audio frequencies for one station, and derives
 * median centers and spread-based tolerances from them. observe filters each spot and appends it.
 * The center and tolerance methods read the window, falling back to caller values or fixed
 * defaults when it is short, and summary formats all of them. Every non-private method locks the
 * instance, and copyFrom also locks the source while reading it.
 */
package app.belleto.app;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

final class StationSignalTrack {
    private static final int MAX_SAMPLES = 12;

    private DigitalMode mode;
    private final ArrayDeque<Double> dtSeconds = new ArrayDeque<>();
    private final ArrayDeque<Integer> frequenciesHz = new ArrayDeque<>();

    /**
     * Rejects suspect decodes, non-finite dt, |dt| above 2.5 s and frequencies outside 100–4000
     * Hz. A change of mode discards the earlier samples. Both deques are appended together and
     * trimmed to 12, keeping the newest samples.
     */
    synchronized void observe(DecodedSpot spot) {
        if (spot == null || spot.isSuspect() || !Double.isFinite(spot.timeOffset)) return;
        if (Math.abs(spot.timeOffset) > 2.5) return;
        if (spot.audioFrequency < 100 || spot.audioFrequency > 4000) return;
        if (mode != null && mode != spot.mode) clear();
        mode = spot.mode;
        dtSeconds.addLast(spot.timeOffset);
        frequenciesHz.addLast(spot.audioFrequency);
        while (dtSeconds.size() > MAX_SAMPLES) dtSeconds.removeFirst();
        while (frequenciesHz.size() > MAX_SAMPLES) frequenciesHz.removeFirst();
    }

    synchronized int sampleCount() {
        return Math.min(dtSeconds.size(), frequenciesHz.size());
    }

    synchronized boolean established() {
        return sampleCount() >= 2;
    }

    /**
     * Returns the median dt in milliseconds, or the fallback when there are no samples.
     */
    synchronized int dtCenterMillis(int fallbackMillis) {
        if (dtSeconds.isEmpty()) return fallbackMillis;
        return (int) Math.round(medianDoubles(dtSeconds) * 1000.0);
    }

    /**
     * Below three samples, returns the fallback. Otherwise it takes the 90th-percentile absolute
     * deviation from the median (index floor(n·0.9), capped at n−1), adds 0.2 s and clamps the
     * result to 0.35–1.80 s. For example, dt 0.1, 0.2, 0.3 gives median 0.2 and sorted deviations
     * 0, 0.1, 0.1. Index 2 gives 0.1, so the tolerance is 0.3 s, which is raised to 350 ms.
     */
    synchronized int dtToleranceMillis(int fallbackMillis) {
        if (dtSeconds.size() < 3) return fallbackMillis;
        double center = medianDoubles(dtSeconds);
        ArrayList<Double> deviations = new ArrayList<>();
        for (double value : dtSeconds) deviations.add(Math.abs(value - center));
        Collections.sort(deviations);
        double p90 = deviations.get(Math.min(deviations.size() - 1,
                (int) Math.floor(deviations.size() * 0.90)));
        double toleranceSeconds = Math.max(0.35, Math.min(1.80, 0.200 + p90));
        return (int) Math.round(toleranceSeconds * 1000.0);
    }

    synchronized int frequencyCenterHz(int fallbackHz) {
        return frequenciesHz.isEmpty() ? fallbackHz : medianIntegers(frequenciesHz);
    }

    /**
     * Returns 75 Hz below three samples. Otherwise it returns the 90th-percentile deviation plus
     * 35, clamped to 50–125 Hz. For example, 1500, 1510, 1530 gives center 1510 and sorted
     * deviations 0, 10, 20. Index 2 gives 20, so the tolerance is 55 Hz.
     */
    synchronized int frequencyToleranceHz() {
        if (frequenciesHz.size() < 3) return 75;
        int center = medianIntegers(frequenciesHz);
        ArrayList<Integer> deviations = new ArrayList<>();
        for (int value : frequenciesHz) deviations.add(Math.abs(value - center));
        Collections.sort(deviations);
        int p90 = deviations.get(Math.min(deviations.size() - 1,
                (int) Math.floor(deviations.size() * 0.90)));
        return Math.max(50, Math.min(125, p90 + 35));
    }

    synchronized String summary(int fallbackFrequencyHz, int fallbackDtMillis, int fallbackToleranceMillis) {
        return String.format(Locale.US,
                "track=%d dt=%+.2fs±%.2fs frequency=%d±%dHz",
                sampleCount(),
                dtCenterMillis(fallbackDtMillis) / 1000.0,
                dtToleranceMillis(fallbackToleranceMillis) / 1000.0,
                frequencyCenterHz(fallbackFrequencyHz),
                frequencyToleranceHz());
    }

    /**
     * Clears first, so a null source leaves the track empty. It locks this instance, then the
     * source.
     */
    synchronized void copyFrom(StationSignalTrack source) {
        clear();
        if (source == null) return;
        synchronized (source) {
            mode = source.mode;
            dtSeconds.addAll(source.dtSeconds);
            frequenciesHz.addAll(source.frequenciesHz);
        }
    }

    private void clear() {
        mode = null;
        dtSeconds.clear();
        frequenciesHz.clear();
    }

    private static double medianDoubles(ArrayDeque<Double> source) {
        ArrayList<Double> values = new ArrayList<>(source);
        Collections.sort(values);
        int middle = values.size() / 2;
        return (values.size() & 1) == 1
                ? values.get(middle)
                : (values.get(middle - 1) + values.get(middle)) / 2.0;
    }

    /**
     * For an even count, it averages the middle pair and rounds half up. For example, 1500 and
     * 1501 give 1501.
     */
    private static int medianIntegers(ArrayDeque<Integer> source) {
        ArrayList<Integer> values = new ArrayList<>(source);
        Collections.sort(values);
        int middle = values.size() / 2;
        if ((values.size() & 1) == 1) return values.get(middle);
        return Math.round((values.get(middle - 1) + values.get(middle)) / 2.0f);
    }
}
