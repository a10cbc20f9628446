/*
 * Finds quiet audio frequencies for an FT-mode transmission from stored spectra. computeSpectrum
 * turns PCM audio into a noise-flattened level per 5 Hz bin between 200 and 3000 Hz, and the
 * windows deque holds such spectra, each tagged with a parity. recommend slides a
 * signal-plus-guard range across the band and rates each position through measureRange and
 * measureRangeFor. It then merges runs of positions into CandidateGroup objects and returns up to
 * three ranked Recommendation entries. The synchronized methods recommend and describe share the
 * windows and counters, while the counting helpers read the deque without the lock.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class ChannelScanner {
  /**
   * Bin layout shared by computeSpectrum and measureRangeFor: (3000 - 200) / 5 + 1 = 561 bins, so
   * bin b covers 200 + 5b to 205 + 5b Hz and the last index is 560.
   */
  private static final int BIN_WIDTH_HZ = 5;
  private static final int MIN_FREQUENCY_HZ = 200;
  private static final int MAX_FREQUENCY_HZ = 3000;
  /**
   * recommend answers only after this many matching windows, counted per parity when both parities
   * are scanned.
   */
  private static final int MIN_WINDOWS = 3;
  /**
   * Samples per FFT segment; fft needs a power of two, and at most MAX_WINDOWS segments are
   * combined into one spectrum.
   */
  private static final int FFT_SIZE = 8192;
  private static final int MAX_WINDOWS = 8;
  /**
   * flatten compares each bin with up to 30 neighbours on each side, 61 bins at most.
   */
  private static final int BASELINE_HALF_BINS = 30;

  /**
   * Stored spectra with their parity; measureRangeFor reads each window's bins by the 561-bin
   * layout above.
   */
  public final ArrayDeque<ScanWindow> windows = new ArrayDeque<>();

  /**
   * recommend returns nothing unless the requested mode equals this one.
   */
  public FtMode mode;
  public long accepted;
  public long rejected;
  public long ignoredTx;

  /**
   * Reason given to the most recent reject call, shown by describe.
   */
  public String lastReject = "none";

  /**
   * Expects pcm to hold at least FFT_SIZE samples, and at least frames when frames is larger,
   * because every segment reads FFT_SIZE samples from its start. Each segment is windowed,
   * transformed, sampled at the 561 bin centres in dB and flattened before the segments are
   * combined per bin.
   */
  public static double[] computeSpectrum(short[] pcm, int frames) {
    // frames / 8192 segments, clamped to 1..8; for example, 120000 frames gives 14, which is cut
    // to 8.
    int segmentCount = Math.min(MAX_WINDOWS, Math.max(1, frames / FFT_SIZE));
    double[][] segmentBins = new double[segmentCount][];
    double[] window = new double[FFT_SIZE];
    for (int index = 0; index < FFT_SIZE; index++) {
      // Hann window that tapers each segment to zero at both ends to limit leakage between bins.
      window[index] = 0.5d - 0.5d * Math.cos(2.0d * Math.PI * index / Math.max(1, FFT_SIZE - 1));
    }
    for (int segment = 0; segment < segmentCount; segment++) {
      // A single segment is centred; several segments are spread evenly, so the first starts at 0
      // and the last ends at frames. With frames = 20000 there are 2 segments, starting at 0 and
      // 11808.
      int start = segmentCount == 1 ? Math.max(0, (frames - FFT_SIZE) / 2) :
          (int) Math.round((frames - FFT_SIZE) * (double) segment / (segmentCount - 1));
      double[] real = new double[FFT_SIZE];
      double[] imaginary = new double[FFT_SIZE];
      for (int index = 0; index < FFT_SIZE; index++) {
        // Scales 16-bit samples to -1..1 before windowing; the imaginary part stays zero for this
        // real input.
        real[index] = (pcm[start + index] / 32768.0d) * window[index];
      }
      fft(real, imaginary);
      double[] bins = new double[MAX_FREQUENCY_HZ / BIN_WIDTH_HZ - MIN_FREQUENCY_HZ / BIN_WIDTH_HZ + 1];
      for (int bin = 0; bin < bins.length; bin++) {
        // Bin centre: bin 0 is 202.5 Hz, which maps to FFT index round(202.5 / 5.859375) = 35. The
        // index is kept within 1..4095, so neither index 0 nor index 4096 is read.
        double frequency = MIN_FREQUENCY_HZ + (bin + 0.5d) * BIN_WIDTH_HZ;
        // 5.859375 Hz is the spacing of the FFT bins.
        int spectrumIndex = Math.max(1, Math.min((FFT_SIZE / 2) - 1, (int) Math.round(frequency / 5.859375d)));
        double magnitude = Math.hypot(real[spectrumIndex], imaginary[spectrumIndex]);
        // Levels in dB with a floor of -180 dB (from 1e-9), so a silent bin never takes the log of
        // zero.
        bins[bin] = 20.0d * Math.log10(Math.max(1e-9d, magnitude));
      }
      // Each segment is flattened on its own before the segments are combined.
      segmentBins[segment] = flatten(bins);
    }
    double[] result = new double[segmentBins[0].length];
    double[] values = new double[segmentCount];
    for (int index = 0; index < result.length; index++) {
      for (int segment = 0; segment < segmentCount; segment++) {
        values[segment] = segmentBins[segment][index];
      }
      // 70th percentile across segments: with 8 segments this is the sixth smallest value, so at
      // least three segments must be high for the bin to read high.
      result[index] = percentile(values, 0.70d);
    }
    return result;
  }

  /**
   * Edge bins use a shorter, one-sided neighbourhood. At index 0 the range is 0..30 (31 bins) and
   * the floor is the sorted value at round(30 * 0.35) = 11. Results below the floor clamp to 0, so
   * every output is non-negative.
   */
  private static double[] flatten(double[] bins) {
    // Subtracts a local noise floor (the 35th percentile of the nearby bins) from each bin.
    double[] flattened = new double[bins.length];
    // Reused for every bin; only its first count entries are filled and sorted each time.
    double[] scratch = new double[(BASELINE_HALF_BINS * 2) + 1];
    for (int index = 0; index < bins.length; index++) {
      int start = Math.max(0, index - BASELINE_HALF_BINS);
      int end = Math.min(bins.length - 1, index + BASELINE_HALF_BINS);
      int count = end - start + 1;
      System.arraycopy(bins, start, scratch, 0, count);
      Arrays.sort(scratch, 0, count);
      int percentile = Math.max(0, Math.min(count - 1, (int) Math.round((count - 1) * 0.35d)));
      flattened[index] = Math.max(0.0d, bins[index] - scratch[percentile]);
    }
    return flattened;
  }

  /**
   * In-place iterative radix-2 transform: real.length must be a power of two and imaginary must be
   * as long. The first loop reorders elements by bit-reversed index, and the second combines
   * butterflies of length 2, 4, and so on up to size.
   */
  private static void fft(double[] real, double[] imaginary) {
    int size = real.length;
    for (int index = 1, swap = 0; index < size; index++) {
      int bit = size >> 1;
      for (; (swap & bit) != 0; bit >>= 1) {
        swap ^= bit;
      }
      swap ^= bit;
      if (index < swap) {
        double value = real[index];
        real[index] = real[swap];
        real[swap] = value;
        value = imaginary[index];
        imaginary[index] = imaginary[swap];
        imaginary[swap] = value;
      }
    }
    for (int length = 2; length <= size; length <<= 1) {
      double angle = -2.0d * Math.PI / length;
      double cosine = Math.cos(angle);
      double sine = Math.sin(angle);
      for (int start = 0; start < size; start += length) {
        double omegaReal = 1.0d;
        double omegaImaginary = 0.0d;
        for (int index = 0; index < length / 2; index++) {
          int even = start + index;
          int odd = even + (length / 2);
          double rotatedReal = real[odd] * omegaReal - imaginary[odd] * omegaImaginary;
          double rotatedImaginary = real[odd] * omegaImaginary + imaginary[odd] * omegaReal;
          real[odd] = real[even] - rotatedReal;
          imaginary[odd] = imaginary[even] - rotatedImaginary;
          real[even] += rotatedReal;
          imaginary[even] += rotatedImaginary;
          // The twiddle factor advances by multiplying with the cosine and sine of the step angle
          // instead of calling the trig functions for each element.
          double nextReal = omegaReal * cosine - omegaImaginary * sine;
          omegaImaginary = omegaImaginary * cosine + omegaReal * sine;
          omegaReal = nextReal;
        }
      }
    }
  }

  /**
   * Candidates must be in ascending frequency order, as recommend builds them. Each maximal run of
   * candidates whose sample reports not usable becomes one group spanning the first to the last
   * index.
   */
  public static ArrayList<CandidateGroup> groupCandidates(ArrayList<SignalReading> candidates, int occupiedWidth) {
    ArrayList<CandidateGroup> groups = new ArrayList<>();
    int groupStart = -1;
    // Runs to size inclusive, so a run that reaches the last candidate is still closed.
    for (int index = 0; index <= candidates.size(); index++) {
      boolean acceptedCandidate = index < candidates.size() && !candidates.get(index).sample.isUsable();
      if (acceptedCandidate && groupStart < 0) {
        groupStart = index;
        continue;
      }
      if (!acceptedCandidate && groupStart >= 0) {
        int groupEnd = index - 1;
        SignalReading first = candidates.get(groupStart);
        SignalReading last = candidates.get(groupEnd);
        // Centre snapped to the 5 Hz grid: a run from 300 to 355 Hz has midpoint 327.5, which is
        // 65.5 steps, rounded to 66, so the centre is 330 Hz.
        int centerFrequency = (int) Math.round(((first.index + last.index) / 2.0d) / BIN_WIDTH_HZ) * BIN_WIDTH_HZ;
        SignalReading peak = first;
        for (int peakIndex = groupStart; peakIndex <= groupEnd; peakIndex++) {
          SignalReading current = candidates.get(peakIndex);
          int currentDistance = Math.abs(current.index - centerFrequency);
          int peakDistance = Math.abs(peak.index - centerFrequency);
          // The representative is the candidate nearest that centre; on equal distance the lower
          // weight wins, and a lower weight means a better position.
          if (currentDistance < peakDistance || (currentDistance == peakDistance && current.weight < peak.weight)) {
            peak = current;
          }
        }
        // Width is the span plus the full occupied width, for example 300..355 with 90 gives 145.
        groups.add(new CandidateGroup(peak, first.index, last.index, (last.index - first.index) + occupiedWidth));
        groupStart = -1;
      }
    }
    return groups;
  }

  /**
   * Nearest-rank percentile taken on a sorted copy, so the caller's array keeps its order. The
   * index is round((n - 1) * fraction); for example, 4 values at 0.75 give index 2, the third
   * smallest. Null or empty input gives 0.
   */
  public static double percentile(double[] values, double fraction) {
    if (values == null || values.length == 0) {
      return 0.0d;
    }
    double[] sorted = values.clone();
    Arrays.sort(sorted);
    return sorted[(int) Math.max(0, Math.min(sorted.length - 1, Math.round((sorted.length - 1) * fraction)))];
  }

  /**
   * Clear needs a hit rate of at most 0.20 and a distance below 8. Otherwise a not-usable sample
   * is Probably clear and a usable one is Best available. The opening reported is the group's
   * width, not the single signal width.
   */
  public static Recommendation toRecommendation(int rank, SignalReading candidate, CandidateGroup group) {
    String label = candidate.sample.hitRate <= 0.20d && candidate.sample.distance < 8.0d ?
        "Clear" :
        (!candidate.sample.isUsable() ? "Probably clear" : "Best available");
    return new Recommendation(rank, candidate.index, group.width, candidate.weight, candidate.sample.total, label);
  }

  /**
   * Builds a one-line status from the window counts, the counters and the given recommendations.
   * Spaces in labels become underscores so each entry stays one token, and scores print with one
   * decimal in US format, for example #1:1200Hz/145Hz/Clear/3.4.
   */
  public final synchronized String describe(FtMode requestedMode, List<Recommendation> visible) {
    StringBuilder builder = new StringBuilder();
    builder.append("mode=").append(requestedMode == null ? "-" : requestedMode.label);
    builder.append(" windows=").append(windows.size());
    builder.append(" even=").append(countWindowsFor(OperatorId.EVEN));
    builder.append(" odd=").append(countWindowsFor(OperatorId.ODD));
    builder.append(" accepted=").append(accepted);
    builder.append(" rejected=").append(rejected);
    builder.append(" ignoredTx=").append(ignoredTx);
    builder.append(" lastReject='").append(lastReject).append("'");
    if (visible == null || visible.isEmpty()) {
      builder.append(" recommendations=not-ready");
      return builder.toString();
    }
    builder.append(" recommendations=");
    for (int index = 0; index < visible.size(); index++) {
      if (index > 0) {
        builder.append(',');
      }
      Recommendation recommendation = visible.get(index);
      builder.append('#').append(recommendation.rank)
          .append(':').append(recommendation.frequencyHz)
          .append("Hz/").append(recommendation.openingHz)
          .append("Hz/").append(recommendation.label.replace(' ', '_'))
          .append('/').append(String.format(Locale.US, "%.1f", recommendation.score));
    }
    return builder.toString();
  }

  /**
   * With BOTH and any parity-tagged window, the even set and the odd set each need 3 windows;
   * otherwise all windows matching the filter count together.
   */
  public final boolean hasEnoughWindows(RxParityMode filter) {
    return filter == RxParityMode.BOTH && hasParityWindows()
        ? countWindowsFor(OperatorId.EVEN) >= MIN_WINDOWS && countWindowsFor(OperatorId.ODD) >= MIN_WINDOWS
        : countWindowsMatching(filter) >= MIN_WINDOWS;
  }

  public final boolean hasParityWindows() {
    return countWindowsFor(OperatorId.EVEN) > 0 || countWindowsFor(OperatorId.ODD) > 0;
  }

  /**
   * A filter with no parity counts every window.
   */
  public final int countWindowsMatching(RxParityMode filter) {
    int count = 0;
    for (ScanWindow window : windows) {
      OperatorId parity = window.parity;
      OperatorId wanted = filter.parity;
      if (wanted != null && wanted != parity) {
        continue;
      }
      count++;
    }
    return count;
  }

  public final int countWindowsFor(OperatorId parity) {
    int count = 0;
    for (ScanWindow window : windows) {
      if (window.parity == parity) {
        count++;
      }
    }
    return count;
  }

  /**
   * Returns an empty list unless the mode matches and enough windows exist. Otherwise it returns
   * an unmodifiable list of at most three recommendations, ranked from 1 in order.
   */
  public final synchronized List<Recommendation> recommend(FtMode requestedMode, int currentFrequency, RxParityMode filter) {
    countWindowsMatching(filter);
    if (requestedMode != null && requestedMode == mode && hasEnoughWindows(filter)) {
      // FT4 uses a 90 Hz signal with 30 Hz guards; any other mode uses a 50 Hz signal with 20 Hz
      // guards.
      int signalWidth = requestedMode == FtMode.FT4 ? 90 : 50;
      int guard = requestedMode == FtMode.FT4 ? 30 : 20;
      ArrayList<SignalReading> candidates = new ArrayList<>();
      // Positions start one guard above 200 Hz and step by 5 Hz while the guarded range fits below
      // 3000 Hz. In the 50/20 case the first position is 220 and the last is 2930, whose range is
      // 2910..3000.
      int frequency = guard + MIN_FREQUENCY_HZ;
      while (true) {
        int signalEnd = frequency + signalWidth;
        int rangeEnd = signalEnd + guard;
        if (rangeEnd > MAX_FREQUENCY_HZ) {
          break;
        }
        OccupancySample sample = measureRange(frequency - guard, rangeEnd, filter);
        // Lower is better: occupancy plus penalties for distance from the band centre,
        // from the current frequency and closeness to the band edges.
        double centerPenalty = Math.abs(frequency - 1500) / 1400.0d * 10.0d;
        double movePenalty = Math.abs(frequency - currentFrequency) / 2800.0d * 0.05d;
        double edgeMargin = Math.min(frequency - MIN_FREQUENCY_HZ, MAX_FREQUENCY_HZ - signalEnd);
        // Example at 220 Hz with a 50 Hz signal: the centre penalty is 1280 / 1400 * 10 ≈ 9.14,
        // and the edge margin is 20, so the edge penalty is 40 / 60 ≈ 0.67. The move penalty stays
        // at about 0.05 or less across the band.
        double edgePenalty = edgeMargin < 60.0d ? (60.0d - edgeMargin) / 60.0d : 0.0d;
        double weight = sample.peak * 0.08d + (sample.hitRate * 12.0d + sample.distance)
            + centerPenalty + movePenalty + edgePenalty;
        candidates.add(new SignalReading(frequency, weight, sample));
        frequency += BIN_WIDTH_HZ;
      }
      // Occupied width of one transmission with both guards: 90 Hz in the 50/20 case and 150 Hz
      // for FT4.
      int spacing = guard * 2 + signalWidth;
      ArrayList<CandidateGroup> groups = groupCandidates(candidates, spacing);
      // The comparator chain sets the group order; the first three groups become ranks 1 to 3
      // through their representative candidates.
      groups.sort(Comparator.comparingInt(new IntKeyExtractor(2)).reversed()
          .thenComparingDouble(new DoubleKeyExtractor(3))
          .thenComparingInt(new IntKeyExtractor(3)));
      ArrayList<Recommendation> recommendations = new ArrayList<>();
      for (CandidateGroup group : groups) {
        recommendations.add(toRecommendation(recommendations.size() + 1, group.peak, group));
        if (recommendations.size() >= 3) {
          break;
        }
      }
      if (recommendations.size() < 3) {
        // Fill up with single positions that lie inside a group and keep away from those already chosen.
        ArrayList<SignalReading> free = new ArrayList<>();
        for (SignalReading candidate : candidates) {
          if (!candidate.sample.isUsable()) {
            free.add(candidate);
          }
        }
        free.sort(Comparator.comparingDouble(new DoubleKeyExtractor(4))
            .thenComparingInt(new IntKeyExtractor(4))
            .thenComparingInt(new IntKeyExtractor(5)));
        // Fill-in positions must lie at least one occupied width plus 35 Hz from every chosen
        // frequency, which is 125 Hz in the 50/20 case.
        spacing += 35;
        nextCandidate:
        for (SignalReading candidate : free) {
          for (Recommendation chosen : recommendations) {
            if (Math.abs(chosen.frequencyHz - candidate.index) < spacing) {
              continue nextCandidate;
            }
          }
          // A fill-in takes the width of the group around it; a candidate outside every group is
          // not used.
          CandidateGroup containing = null;
          for (CandidateGroup group : groups) {
            if (candidate.index >= group.startHz && candidate.index <= group.endHz) {
              containing = group;
              break;
            }
          }
          if (containing != null) {
            recommendations.add(toRecommendation(recommendations.size() + 1, candidate, containing));
            if (recommendations.size() >= 3) {
              break;
            }
          }
        }
      }
      return Collections.unmodifiableList(recommendations);
    }
    return Collections.emptyList();
  }

  /**
   * Counts a rejected observation and records its reason for describe; the result reports the
   * current window count.
   */
  public final ObservationResult reject(String reason) {
    rejected += 1L;
    this.lastReject = reason;
    return new ObservationResult(false, windows.size(), reason);
  }

  /**
   * For BOTH with parity windows, the two parities are measured separately and merged. Counts add,
   * distance and peak take the larger of the two, and the range is usable if either parity finds
   * it usable.
   */
  public final OccupancySample measureRange(int start, int end, RxParityMode filter) {
    if (filter == RxParityMode.BOTH && hasParityWindows()) {
      OccupancySample even = measureRangeFor(start, end, RxParityMode.EVEN_TX);
      OccupancySample odd = measureRangeFor(start, end, RxParityMode.ODD_TX);
      int total = even.total + odd.total;
      int busyCount = even.busyCount + odd.busyCount;
      return new OccupancySample(total, busyCount, Math.max(even.distance, odd.distance),
          Math.max(even.peak, odd.peak), even.isUsable() || odd.isUsable());
    }
    return measureRangeFor(start, end, filter);
  }

  /**
   * Each matching window contributes its 95th-percentile level inside the range; a level of 12 dB
   * or more above the flattened floor counts as busy.
   */
  public final OccupancySample measureRangeFor(int start, int end, RxParityMode filter) {
    int count = countWindowsMatching(filter);
    double[] levels = new double[count];
    int busy = 0;
    int position = 0;
    for (ScanWindow window : windows) {
      OperatorId parity = window.parity;
      OperatorId wanted = filter.parity;
      if (wanted != null && wanted != parity) {
        continue;
      }
      double[] bins = window.bins;
      // Converts Hz to bin indexes, so 200..290 Hz gives bins 0..18; the upper index is capped at
      // 560, the last bin of the layout.
      int firstBin = Math.max(0, (start - MIN_FREQUENCY_HZ) / BIN_WIDTH_HZ);
      int lastBin = Math.min(560, (end - MIN_FREQUENCY_HZ) / BIN_WIDTH_HZ);
      double level;
      // A range with no bins reads as infinitely loud and so counts as busy.
      if (lastBin < firstBin) {
        level = Double.POSITIVE_INFINITY;
      } else {
        level = percentile(Arrays.copyOfRange(bins, firstBin, lastBin + 1), 0.95d);
      }
      // Uses the same filter test as countWindowsMatching, so the array size and the number of
      // levels written agree.
      levels[position++] = level;
      if (level >= 12.0d) {
        busy++;
      }
    }
    // Distance is the 75th percentile of the levels and peak is their maximum. With no matching
    // windows both are 0. The sample's busy share tells whether the range is taken.
    return new OccupancySample(count, busy, percentile(levels, 0.75d), percentile(levels, 1.0d), false);
  }

  // The same queries under the names the slot tracker and reply code use.

  public final int countWindows(RxParityMode filter) {
    return countWindowsMatching(filter);
  }

  public final boolean hasAnyWindow() {
    return hasParityWindows();
  }

  public final OccupancySample computeStats(int start, int end, RxParityMode filter) {
    return measureRange(start, end, filter);
  }

  /**
   * These forward without extra work; collectWindows and describeWindows take the lock through
   * recommend and describe.
   */
  public final List<Recommendation> collectWindows(FtMode requestedMode, int currentFrequency, RxParityMode filter) {
    return recommend(requestedMode, currentFrequency, filter);
  }

  public final String describeWindows(FtMode requestedMode, List<Recommendation> visible) {
    return describe(requestedMode, visible);
  }
}
