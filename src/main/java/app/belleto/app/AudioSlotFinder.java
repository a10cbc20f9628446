/*
 * Scores receive audio windows to find quiet transmit offsets. observe screens each window by
 * kind, mode, length, capture coverage and gaps, turns accepted audio into per-bin excess levels,
 * and keeps the newest eight in a shared history; a mode change clears that history and the
 * counters first. recommendations scans candidate offsets in 5 Hz steps against the history, sorts
 * them by an ascending total score, and greedily picks offsets spaced apart. status and
 * diagnosticSummary report the same state, and every non-private method of the finder is
 * synchronized, so observation and ranking never interleave.
 */
package app.belleto.app;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * Finds quiet transmit offsets from the spectra of recent receive windows.
 *
 * <p>Each accepted window is reduced to per-5 Hz excess levels above that window's own
 * background. Candidate offsets are scored by how strongly and how persistently their
 * footprint is occupied, with small penalties for distance from the preferred center,
 * from the current offset, and for closeness to the band edges.
 */
final class AudioSlotFinder {
    static final int PREFERRED_FREQUENCY_HZ = 1500;
    static final int MIN_WINDOWS = 3;
    static final int MAX_WINDOWS = 8;
    static final int BIN_HZ = 5;
    static final int MIN_FREQUENCY_HZ = 200;
    static final int MAX_FREQUENCY_HZ = 3000;

    private static final int FFT_SIZE = 8192;
    private static final int MAX_FRAMES_PER_WINDOW = 8;
    private static final double MIN_COVERAGE_FRACTION = 0.90d;
    private static final double MAX_GAP_FRACTION = 0.01d;
    private static final double OCCUPIED_WINDOW_SCORE_DB = 10.0d;
    private static final double CENTER_PROXIMITY_WEIGHT = 10.0d;
    private static final double CURRENT_OFFSET_PROXIMITY_WEIGHT = 0.05d;
    /**
     * 561 analysis bins, one per 5 Hz from 200 Hz through 3000 Hz inclusive; bin i is centered at
     * 202.5 + 5i Hz.
     */
    private static final int BIN_COUNT = ((MAX_FREQUENCY_HZ - MIN_FREQUENCY_HZ) / BIN_HZ) + 1;

    /**
     * Accepted windows, oldest first, capped at MAX_WINDOWS; all of them belong to the mode held
     * in the mode field.
     */
    private final Deque<WindowSpectrum> history = new ArrayDeque<>();
    /**
     * Mode of the retained windows; null after reset, so recommendations and status report nothing
     * until observe sees a window with a mode.
     */
    private DigitalMode mode;
    private long acceptedWindows;
    private long rejectedWindows;
    private long ignoredTransmitWindows;
    private String lastRejection = "none";

    synchronized Observation observe(short[] monoSamples, int sampleRate,
                                     long validBufferEndExclusive,
                                     long copiedFrames,
                                     long missingFramesBeforeBuffer,
                                     DigitalMode windowMode,
                                     WindowKind kind) {
        // TX windows are counted apart from rejections and leave history and lastRejection
        // unchanged.
        if (kind == WindowKind.TX) {
            ignoredTransmitWindows++;
            return new Observation(false, history.size(), acceptedWindows, rejectedWindows, "TX window ignored");
        }
        if (kind == null) return reject("window kind unavailable");
        if (windowMode == null) return reject("mode unavailable");
        // Clearing on a change keeps history to one mode, which recommendations relies on when it
        // matches targetMode against mode.
        if (mode != windowMode) {
            resetLocked();
            mode = windowMode;
        }
        if (monoSamples == null || sampleRate <= 0) return reject("audio unavailable");
        // Clamps the valid end to [0, array length]; e.g. an end of 100000 on a 96000-sample array
        // gives 96000.
        int validFrames = (int) Math.max(0L, Math.min(monoSamples.length, validBufferEndExclusive));
        if (validFrames < FFT_SIZE) return reject("window shorter than one FFT frame");
        // At least 90% of valid frames must have been copied, so 96000 valid frames need 86400
        // copied.
        double coverage = Math.min(copiedFrames, validFrames) / (double) Math.max(1, validFrames);
        if (coverage < MIN_COVERAGE_FRACTION) {
            return reject(String.format(Locale.US, "capture coverage %.0f%%", coverage * 100.0d));
        }
        // Frames lost before the buffer may be at most 1% of valid frames, e.g. 960 of 96000.
        double gapFraction = missingFramesBeforeBuffer / (double) Math.max(1, validFrames);
        if (gapFraction > MAX_GAP_FRACTION) {
            return reject(String.format(Locale.US, "capture gaps %.1f%%", gapFraction * 100.0d));
        }

        double[] excess = analyzeWindow(monoSamples, validFrames, sampleRate);
        history.addLast(new WindowSpectrum(excess));
        while (history.size() > MAX_WINDOWS) history.removeFirst();
        acceptedWindows++;
        lastRejection = "none";
        return new Observation(true, history.size(), acceptedWindows, rejectedWindows, "accepted");
    }

    /**
     * Returns up to limit offsets, best first, or an empty list when the mode differs from the
     * retained one, fewer than three windows are held, or limit is not positive.
     */
    synchronized List<Recommendation> recommendations(DigitalMode targetMode, int currentOffsetHz, int limit) {
        if (targetMode == null || targetMode != mode || history.size() < MIN_WINDOWS || limit <= 0) {
            return Collections.emptyList();
        }
        int signalBw = occupiedBandwidthHz(targetMode);
        int guard = targetMode == DigitalMode.FT4 ? 30 : 20;
        // Non-FT4 modes use a 50 Hz footprint with 20 Hz guards and picks at least 125 Hz apart;
        // FT4 uses 90 Hz, 30 Hz guards and 185 Hz.
        int minimumSeparation = signalBw + (2 * guard) + 35;
        ArrayList<Candidate> candidates = new ArrayList<>();
        int maximumStart = MAX_FREQUENCY_HZ - signalBw - guard;
        // Starts advance in 5 Hz steps so the guarded footprint stays within 200..3000 Hz; for a
        // 50 Hz mode that is 220 through 2930 Hz.
        for (int start = MIN_FREQUENCY_HZ + guard; start <= maximumStart; start += BIN_HZ) {
            int occupiedStart = start - guard;
            int occupiedEnd = start + signalBw + guard;
            double[] envelope = new double[history.size()];
            int index = 0;
            int occupiedWindows = 0;
            for (WindowSpectrum window : history) {
                // Each window scores its footprint at the 78th-percentile excess; a window counts
                // as occupied at 10 dB or more.
                double score = footprintScore(window.excessDb, occupiedStart, occupiedEnd);
                envelope[index++] = score;
                if (score >= OCCUPIED_WINDOW_SCORE_DB) occupiedWindows++;
            }
            double occupiedFraction = occupiedWindows / (double) history.size();
            // Nearest-rank percentiles over windows: with three windows round(2*0.75)=2 picks the
            // maximum, so upper and strongest coincide; with eight, index 5 of 0..7.
            double upperScore = percentile(envelope, 0.75d);
            double strongestScore = percentile(envelope, 1.00d);
            // Lower totals are better, so distances add penalties: start 800 Hz gives 700/1400*10
            // = 5 points.
            double centerPenalty = (Math.abs(start - PREFERRED_FREQUENCY_HZ) / 1400.0d)
                    * CENTER_PROXIMITY_WEIGHT;
            // Adds at most about 0.05 points across the band, so it only breaks near ties in favor
            // of the current offset.
            double tuningPenalty = (Math.abs(start - currentOffsetHz)
                    / (double) (MAX_FREQUENCY_HZ - MIN_FREQUENCY_HZ))
                    * CURRENT_OFFSET_PROXIMITY_WEIGHT;
            int edgeDistance = Math.min(start - MIN_FREQUENCY_HZ, MAX_FREQUENCY_HZ - (start + signalBw));
            // Rises linearly within 60 Hz of either edge: start 220 Hz is 20 Hz from 200 Hz,
            // adding (60-20)/60 ≈ 0.67.
            double edgePenalty = edgeDistance < 60 ? (60.0d - edgeDistance) / 60.0d : 0.0d;
            // Persistence weighs heavily: a footprint occupied in every window adds 12 points,
            // while the strongest window adds only 8% of its dB score.
            double total = upperScore + occupiedFraction * 12.0d + strongestScore * 0.08d
                    + centerPenalty + tuningPenalty + edgePenalty;
            candidates.add(new Candidate(start, total, upperScore, occupiedFraction));
        }
        // Ascending order puts the quietest candidate first; the stable sort keeps scan order on
        // ties.
        Collections.sort(candidates, Comparator.comparingDouble(c -> c.totalScore));
        ArrayList<Recommendation> result = new ArrayList<>();
        // Greedy pick: a candidate is kept only if it is at least minimumSeparation from every
        // offset already chosen, so the best of each cluster of neighbouring starts wins.
        for (Candidate candidate : candidates) {
            boolean separated = true;
            for (Recommendation previous : result) {
                if (Math.abs(previous.offsetHz - candidate.offsetHz) < minimumSeparation) {
                    separated = false;
                    break;
                }
            }
            if (!separated) continue;
            String confidence;
            // E.g. occupied in 1 of 8 windows (0.125) at 6 dB is Clear, while 3 of 8 (0.375) at 10
            // dB is Probably clear.
            if (candidate.persistentFraction <= 0.20d && candidate.upperScoreDb < 8.0d) {
                confidence = "Clear";
            } else if (candidate.persistentFraction <= 0.40d && candidate.upperScoreDb < 12.0d) {
                confidence = "Probably clear";
            } else {
                confidence = "Best available";
            }
            result.add(new Recommendation(candidate.offsetHz, signalBw, candidate.totalScore,
                    candidate.persistentFraction, history.size(), confidence));
            if (result.size() >= limit) break;
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Also clears mode, so recommendations stay empty until observe records windows again.
     */
    synchronized void reset() {
        resetLocked();
    }

    synchronized int windowCount() {
        return history.size();
    }

    synchronized String status(DigitalMode targetMode) {
        // A mode mismatch reads as no windows, matching the empty list recommendations returns.
        if (targetMode != mode || history.isEmpty()) {
            return "No complete RX windows for " + (targetMode == null ? "this mode" : targetMode.label);
        }
        if (history.size() < MIN_WINDOWS) {
            return "Listening: " + history.size() + "/" + MIN_WINDOWS + " RX windows";
        }
        return "Ready: " + history.size() + " RX windows analyzed";
    }

    synchronized String diagnosticSummary(DigitalMode targetMode, int currentOffsetHz) {
        // The monitor is reentrant, so the nested recommendations call runs under the lock already
        // held and sees the same history.
        List<Recommendation> top = recommendations(targetMode, currentOffsetHz, 3);
        return diagnosticSummary(targetMode, top);
    }

    synchronized String diagnosticSummary(DigitalMode targetMode, List<Recommendation> top) {
        StringBuilder text = new StringBuilder();
        text.append("mode=").append(targetMode == null ? "-" : targetMode.label)
                .append(" windows=").append(history.size())
                .append(" accepted=").append(acceptedWindows)
                .append(" rejected=").append(rejectedWindows)
                .append(" ignoredTx=").append(ignoredTransmitWindows)
                .append(" lastReject='").append(lastRejection).append("'");
        if (top == null || top.isEmpty()) {
            text.append(" recommendations=not-ready");
        } else {
            text.append(" recommendations=");
            for (int i = 0; i < top.size(); i++) {
                if (i > 0) text.append(',');
                Recommendation recommendation = top.get(i);
                // Spaces become underscores so each entry stays one comma-separated token, such as
                // 1210Hz/Probably_clear/3.4.
                text.append(recommendation.offsetHz).append("Hz/")
                        .append(recommendation.confidence.replace(' ', '_'))
                        .append('/')
                        .append(String.format(Locale.US, "%.1f", recommendation.score));
            }
        }
        return text.toString();
    }

    /**
     * History is untouched, so earlier accepted windows still count toward recommendations.
     */
    private Observation reject(String reason) {
        rejectedWindows++;
        lastRejection = reason;
        return new Observation(false, history.size(), acceptedWindows, rejectedWindows, reason);
    }

    /**
     * Caller must hold the monitor; every caller here is synchronized.
     */
    private void resetLocked() {
        history.clear();
        mode = null;
        acceptedWindows = 0L;
        rejectedWindows = 0L;
        ignoredTransmitWindows = 0L;
        lastRejection = "none";
    }

    /**
     * Takes up to eight 8192-sample frames spread from the start to the end of the valid audio and
     * keeps each bin's largest excess over any frame. With 96000 valid frames, 96000/8192 = 11 is
     * capped at 8 and frame k starts at round(87808*k/7).
     */
    private static double[] analyzeWindow(short[] samples, int validFrames, int sampleRate) {
        int frameCount = Math.min(MAX_FRAMES_PER_WINDOW,
                Math.max(1, validFrames / FFT_SIZE));
        double[] windowExcess = new double[BIN_COUNT];
        Arrays.fill(windowExcess, Double.NEGATIVE_INFINITY);
        double[] coefficients = hannWindow();
        for (int frame = 0; frame < frameCount; frame++) {
            // A single frame, used for 8192 to 16383 valid frames, is centered in the valid range.
            int offset = frameCount == 1
                    ? Math.max(0, (validFrames - FFT_SIZE) / 2)
                    : (int) Math.round(((long) (validFrames - FFT_SIZE) * frame) / (double) (frameCount - 1));
            double[] spectrum = fftSpectrum(samples, offset, sampleRate, coefficients);
            // The background is each frame's own 30th-percentile bin level, and excess below it is
            // clipped to zero.
            double backgroundDb = percentile(spectrum, 0.30d);
            for (int bin = 0; bin < BIN_COUNT; bin++) {
                double excess = Math.max(0.0d, spectrum[bin] - backgroundDb);
                // Starting from negative infinity, the first frame sets every bin, leaving all
                // values at zero or above.
                windowExcess[bin] = Math.max(windowExcess[bin], excess);
            }
        }
        return windowExcess;
    }

    /**
     * Gives a dB magnitude per analysis bin by sampling the nearest single FFT bin at each bin
     * center; at 48000 Hz the resolution is about 5.86 Hz, so bin 0 at 202.5 Hz maps to FFT bin 35
     * and neighbouring analysis bins can share an FFT bin.
     */
    private static double[] fftSpectrum(short[] samples, int offset, int sampleRate,
                                        double[] coefficients) {
        double[] real = new double[FFT_SIZE];
        double[] imag = new double[FFT_SIZE];
        for (int i = 0; i < FFT_SIZE; i++) {
            // Scales 16-bit samples to about -1..1 before the taper; imaginary parts start at
            // zero.
            real[i] = (samples[offset + i] / 32768.0d) * coefficients[i];
        }
        fft(real, imag);
        double[] magnitudeDb = new double[BIN_COUNT];
        double fftResolutionHz = sampleRate / (double) FFT_SIZE;
        int lastBin = FFT_SIZE / 2 - 1;
        for (int analysisBin = 0; analysisBin < BIN_COUNT; analysisBin++) {
            double frequency = MIN_FREQUENCY_HZ + ((analysisBin + 0.5d) * BIN_HZ);
            int fftBin = (int) Math.round(frequency / fftResolutionHz);
            // Never use the DC bin.
            if (fftBin < 1) fftBin = 1;
            // Clamped below the Nyquist bin so low sample rates never read the mirrored upper
            // half.
            if (fftBin > lastBin) fftBin = lastBin;
            // The 1e-9 floor keeps log10 finite, bounding levels at -180 dB.
            double power = Math.max(1.0e-9d, Math.hypot(real[fftBin], imag[fftBin]));
            magnitudeDb[analysisBin] = 20.0d * Math.log10(power);
        }
        return magnitudeDb;
    }

    /**
     * Symmetric Hann taper over 8192 points, zero at both ends; rebuilt on every analyzeWindow
     * call.
     */
    private static double[] hannWindow() {
        double[] coefficients = new double[FFT_SIZE];
        for (int i = 0; i < coefficients.length; i++) {
            coefficients[i] = 0.5d - (0.5d * Math.cos((2.0d * Math.PI * i)
                    / Math.max(1, coefficients.length - 1)));
        }
        return coefficients;
    }

    /**
     * In-place iterative radix-2 forward FFT without scaling; the length must be a power of two,
     * as FFT_SIZE is.
     */
    private static void fft(double[] real, double[] imag) {
        int n = real.length;
        int j = 0;
        // Bit-reversal permutation: j tracks the reversed index of i by carrying from the top bit
        // down, and swapping only when i < j exchanges each pair once.
        for (int i = 1; i < n; i++) {
            int bit = n >> 1;
            while ((j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j ^= bit;
            if (i < j) {
                double temp = real[i]; real[i] = real[j]; real[j] = temp;
                temp = imag[i]; imag[i] = imag[j]; imag[j] = temp;
            }
        }
        // Stages of size 2, 4, …, n; each twiddle is the previous one times e^(-2πi/size),
        // avoiding a cos and sin per pair.
        for (int size = 2; size <= n; size <<= 1) {
            double angle = -2.0d * Math.PI / size;
            double baseCos = Math.cos(angle);
            double baseSin = Math.sin(angle);
            for (int block = 0; block < n; block += size) {
                double twiddleCos = 1.0d;
                double twiddleSin = 0.0d;
                for (int pair = 0; pair < size / 2; pair++) {
                    int first = block + pair;
                    int second = first + size / 2;
                    double productReal = twiddleCos * real[second] - twiddleSin * imag[second];
                    double productImag = twiddleCos * imag[second] + twiddleSin * real[second];
                    real[second] = real[first] - productReal;
                    imag[second] = imag[first] - productImag;
                    real[first] += productReal;
                    imag[first] += productImag;
                    double nextCos = twiddleCos * baseCos - twiddleSin * baseSin;
                    twiddleSin = twiddleCos * baseSin + twiddleSin * baseCos;
                    twiddleCos = nextCos;
                }
            }
        }
    }

    /**
     * For start 220 Hz with 20 Hz guards, 200..290 Hz maps to bins 0..18 and the result is index
     * round(18*0.78)=14 of the sorted slice; an empty range scores as infinitely occupied.
     */
    private static double footprintScore(double[] excess, int occupiedStartHz, int occupiedEndHz) {
        int first = Math.max(0, (occupiedStartHz - MIN_FREQUENCY_HZ) / BIN_HZ);
        int last = Math.min(excess.length - 1, (occupiedEndHz - MIN_FREQUENCY_HZ) / BIN_HZ);
        if (last < first) return Double.POSITIVE_INFINITY;
        double[] intervalExcess = Arrays.copyOfRange(excess, first, last + 1);
        return percentile(intervalExcess, 0.78d);
    }

    /**
     * Nearest-rank percentile on a sorted copy, so callers' arrays keep their order; null or empty
     * input yields 0.
     */
    private static double percentile(double[] values, double fraction) {
        if (values == null || values.length == 0) return 0.0d;
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        int index = (int) Math.max(0,
                Math.min(sorted.length - 1, Math.round((sorted.length - 1) * fraction)));
        return sorted[index];
    }

    private static int occupiedBandwidthHz(DigitalMode mode) {
        return mode == DigitalMode.FT4 ? 90 : 50;
    }

    enum WindowKind { RX, TX }

    /**
     * Outcome of one observe call, with counts taken after it.
     */
    static final class Observation {
        final boolean accepted;
        final int retainedWindows;
        final long acceptedWindows;
        final long rejectedWindows;
        final String detail;

        Observation(boolean accepted, int retainedWindows, long acceptedWindows,
                    long rejectedWindows, String detail) {
            this.accepted = accepted;
            this.retainedWindows = retainedWindows;
            this.acceptedWindows = acceptedWindows;
            this.rejectedWindows = rejectedWindows;
            this.detail = detail;
        }
    }

    /**
     * One chosen offset; score is the ascending total used for ranking, so lower means quieter.
     */
    static final class Recommendation {
        final int offsetHz;
        final int occupiedBandwidthHz;
        final double score;
        final double occupiedWindowFraction;
        final int windowsAnalyzed;
        final String confidence;

        Recommendation(int offsetHz, int occupiedBandwidthHz, double score,
                       double occupiedWindowFraction, int windowsAnalyzed, String confidence) {
            this.offsetHz = offsetHz;
            this.occupiedBandwidthHz = occupiedBandwidthHz;
            this.score = score;
            this.occupiedWindowFraction = occupiedWindowFraction;
            this.windowsAnalyzed = windowsAnalyzed;
            this.confidence = confidence;
        }

        String displayText() {
            return String.format(Locale.US, "%d Hz  ·  %s  ·  %d windows",
                    offsetHz, confidence, windowsAnalyzed);
        }
    }

    /**
     * Scored start offset before spacing and confidence labels are applied.
     */
    private static final class Candidate {
        final int offsetHz;
        final double totalScore;
        final double upperScoreDb;
        final double persistentFraction;

        Candidate(int offsetHz, double totalScore, double upperScoreDb, double persistentFraction) {
            this.offsetHz = offsetHz;
            this.totalScore = totalScore;
            this.upperScoreDb = upperScoreDb;
            this.persistentFraction = persistentFraction;
        }
    }

    /**
     * Per-bin maximum excess in dB for one accepted window, indexed like the BIN_COUNT analysis
     * bins.
     */
    private static final class WindowSpectrum {
        final double[] excessDb;

        WindowSpectrum(double[] excessDb) {
            this.excessDb = excessDb;
        }
    }
}
