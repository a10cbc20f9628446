package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * What past decodes tell about the next ones. The decoder's history (kind 1) keeps running decode
 * times per port setting and mode, and sizes the time given to late decodes from them. The spot
 * tracker's history (kind 0) keeps the recent time offsets (DT) per mode, and centers and widens
 * the accepted DT window on them. Both keep their data in entries (samplesByMode is the same map),
 * so clearing entries resets either; callers hold this object's monitor around every use.
 */
public final class DecodeHistory {
    /** Time always left unused before a deadline. */
    public static final long COMPLETION_GUARD_MS = 250L;
    /** DT samples kept per mode. */
    public static final int MAX_SAMPLES = 200;

    public final int kind;
    public final HashMap entries = new HashMap();
    public final HashMap samplesByMode = entries;

    public DecodeHistory(int kind) {
        this.kind = kind;
    }

    /** The decode timings of one port setting and mode, created empty on first use. */
    public final SignalStats statsFor(PortSettings port, FtMode mode) {
        String key = port + "/" + mode;
        SignalStats stats = (SignalStats) entries.get(key);
        if (stats == null) {
            stats = new SignalStats();
            entries.put(key, stats);
        }
        return stats;
    }

    /** A copy of the timings of one port setting and mode, taken while the caller holds the lock. */
    public final SignalStats snapshot(PortSettings port, FtMode mode) {
        SignalStats stats = statsFor(port, mode);
        SignalStats copy = new SignalStats();
        copy.errorCount = stats.errorCount;
        copy.retryCount = stats.retryCount;
        copy.valid = stats.valid;
        copy.average = stats.average;
        copy.minValue = stats.minValue;
        copy.maxValue = stats.maxValue;
        copy.sampleCount = stats.sampleCount;
        return copy;
    }

    /**
     * The first sample is taken as is. After that the estimate blends 75/25 but never falls below
     * the latest value, so a slow decode raises it at once and fast ones lower it slowly.
     */
    public static double updateAverage(double previous, int samples, long observed) {
        if (samples == 0) {
            return observed;
        }
        return Math.max(observed, previous * 0.75 + observed * 0.25);
    }

    /** The most a late decode may take: 900 ms for FT8, 600 ms for FT4, 300 ms for FT2. */
    public static int maxLateDecodeMs(FtMode mode) {
        if (mode == FtMode.FT4) return 600;
        if (mode == FtMode.FT2) return 300;
        return 900;
    }

    /**
     * The time a background decode may use with remainingMs left: the measured retry time, or
     * one and a half full decodes before any retry was measured, plus 15%, capped by the mode and
     * by what remains after the guard. 0 when nothing was measured yet or too little time is
     * left.
     */
    public final int workBudget(PortSettings port, FtMode mode, long remainingMs) {
        if (remainingMs <= COMPLETION_GUARD_MS) return 0;
        SignalStats stats = statsFor(port, mode);
        if (stats.sampleCount == 0) return 0;
        double baseline = stats.retryCount > 0 ? stats.average : Math.max(250.0, stats.minValue * 1.5);
        long usable = remainingMs - COMPLETION_GUARD_MS;
        if (usable < 250L) return 0;
        return (int) Math.max(250L, Math.min(maxLateDecodeMs(mode), Math.min(usable, (long) Math.ceil(baseline * 1.15))));
    }

    /**
     * One line per port setting and mode with the decode timings: full decodes, retries and late
     * decodes, each as the running figure in ms over its sample count.
     */
    public final String summary() {
        StringBuilder text = new StringBuilder("Decode timing:");
        if (entries.isEmpty()) {
            return text.append(" no samples").toString();
        }
        for (Object item : entries.entrySet()) {
            java.util.Map.Entry entry = (java.util.Map.Entry) item;
            if (!(entry.getValue() instanceof SignalStats)) continue;
            SignalStats stats = (SignalStats) entry.getValue();
            text.append("\n  ").append(entry.getKey())
                    .append(" full=").append(Math.round(stats.minValue)).append("ms/").append(stats.sampleCount)
                    .append(" retry=").append(Math.round(stats.average)).append("ms/").append(stats.retryCount)
                    .append(" late=").append(Math.round(stats.maxValue)).append("ms/").append(stats.errorCount);
        }
        return text.toString();
    }

    /** Adds the DT of every decode in the window to its mode's samples, oldest dropped first. */
    public final void record(SpotWindow window) {
        if (window == null || window.mode == null || window.spots == null) return;
        ArrayDeque samples = (ArrayDeque) samplesByMode.get(window.mode);
        if (samples == null) {
            samples = new ArrayDeque();
            samplesByMode.put(window.mode, samples);
        }
        for (Candidate candidate : window.spots) {
            if (candidate == null || Double.isNaN(candidate.dt)) continue;
            samples.addLast(Math.round(candidate.dt * 1000.0));
            while (samples.size() > MAX_SAMPLES) samples.removeFirst();
        }
    }

    /** The median DT of the mode's samples in ms; 0 without samples. */
    public final long centerMs(FtMode mode) {
        ArrayList<Long> sorted = sortedSamples(mode);
        if (sorted.isEmpty()) return 0L;
        return sorted.get(sorted.size() / 2);
    }

    /**
     * How far from the center a DT is still accepted: three times the median distance from the
     * center, at least 500 ms and at most a quarter of the slot.
     */
    public final long toleranceMs(FtMode mode) {
        ArrayList<Long> sorted = sortedSamples(mode);
        long floor = 500L;
        long ceiling = Math.max(floor, mode.slotMs / 4L);
        if (sorted.isEmpty()) return floor;
        long center = sorted.get(sorted.size() / 2);
        ArrayList<Long> deviations = new ArrayList<>(sorted.size());
        for (Long sample : sorted) deviations.add(Math.abs(sample - center));
        Collections.sort(deviations);
        long spread = deviations.get(deviations.size() / 2) * 3L;
        return Math.max(floor, Math.min(ceiling, spread));
    }

    private ArrayList<Long> sortedSamples(FtMode mode) {
        ArrayDeque samples = (ArrayDeque) samplesByMode.get(mode);
        ArrayList<Long> sorted = samples == null ? new ArrayList<>() : new ArrayList<Long>(samples);
        Collections.sort(sorted);
        return sorted;
    }
}
