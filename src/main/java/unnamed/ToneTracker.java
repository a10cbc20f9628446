/*
 * Follows keyed on/off tones in a stream of 16-bit samples and reports each followed tone with its
 * decoded text. process averages the input down by six, keeps the result in a 160-sample sliding
 * frame and a 24000-sample ring, and after every 80 new samples takes a windowed power spectrum
 * over 50 Hz bins from 300 Hz. Peaks either feed existing tracks, which push each frame and an
 * on/off run into their SampleRing, or feed per-bin candidates that become new tracks after keying
 * on and off. All of this lives in the shared SignalBuffer and is reset when the stream id changes
 * or input is not contiguous. getTracks then reads the tracks and drains their decoded text.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ToneTracker {

    public final SignalBuffer state = new SignalBuffer();
    /**
     * pendingSum and frameFill carry a partial group of six input samples across calls, so
     * averaging continues seamlessly over contiguous spans.
     */
    public int pendingSum;
    public int frameFill;
    /**
     * position is the input index the next contiguous call must start at; any other start resets
     * the tracker.
     */
    public long position;
    public long streamId = Long.MIN_VALUE;
    /**
     * outputCount counts averaged samples since the last reset and gives each one its absolute
     * index.
     */
    public long outputCount;

    /**
     * Consumes count samples of data that begin at input index start of stream id; calls for one
     * stream must follow each other without gaps, or everything tracked is discarded.
     */
    public final void process(int count, long start, long id, short[] data) {
        // Rejects negative or oversized counts and spans whose end would overflow a long, before
        // any state changes.
        if (count < 0 || count > data.length || start < 0 || start > Long.MAX_VALUE - count) {
            RemoteDataLoader.throwIllegalMessage("CW source span is invalid");
            return;
        }
        SignalBuffer localState = state;
        if (streamId != id || position != start) {
            localState.reset();
            pendingSum = 0;
            frameFill = 0;
            outputCount = 0;
            streamId = id;
        }
        // Pending samples from the last call count toward full groups: with frameFill 4 and count
        // 8, twelve samples give two outputs and none stay pending.
        short[] fresh = new short[(frameFill + count) / 6];
        short[] work = fresh;
        int miniCount = 0;
        // Decimate the input by averaging groups of six samples.
        for (int i = 0; i < count; i++) {
            pendingSum += data[i];
            frameFill++;
            if (frameFill == 6) {
                // The mean of six shorts stays in short range, so the cast cannot wrap.
                work[miniCount++] = (short) Math.round(pendingSum / 6.0);
                pendingSum = 0;
                frameFill = 0;
            }
        }
        position = start + count;
        // Fewer than six samples so far yield nothing to analyse; they stay pending for the next
        // call.
        if (miniCount <= 0) {
            return;
        }
        long baseSample = outputCount;
        short[] frame = localState.shortRing;
        short[] longRing = localState.wideRing;
        if (miniCount < 0 || miniCount > fresh.length || baseSample < 0 || baseSample > Long.MAX_VALUE - miniCount) {
            RemoteDataLoader.throwIllegalMessage("CW PCM span is invalid");
            return;
        }
        // A gap between averaged blocks invalidates the frame and ring, so they restart, and
        // startTime marks the first index after a restart.
        if (localState.started && baseSample != localState.lastEnd) {
            localState.reset();
        }
        if (!localState.started) {
            localState.startTime = baseSample;
        }
        localState.started = true;
        for (int k = 0; k < miniCount; k++) {
            long absolute = baseSample + k;
            // absolute is never negative, so the index stays in 0..23999; the ring holds the last
            // 24000 averaged samples, three seconds at 8000 per second.
            longRing[(int) (absolute % 24000)] = work[k];
            localState.latestIndex = absolute;
            // When the frame is full its newer half moves to the front, so consecutive windows
            // overlap by 80 samples.
            if (localState.writePos == 160) {
                System.arraycopy(frame, 80, frame, 0, 80);
                localState.writePos -= 80;
            }
            frame[localState.writePos++] = work[k];
            localState.sinceLast++;
            // Analysis runs once the frame first fills (160 samples) and then after every 80
            // further samples.
            if (localState.writePos != 160 || localState.sinceLast < 80) {
                continue;
            }
            localState.sinceLast = 0;
            // windowStart is the absolute index of frame[0].
            long windowStart = absolute - 159;
            double[] scratch = localState.pairScratch;
            boolean[] nearPeak = localState.candidateFlags;
            double[] copy = localState.sortedMags;
            boolean[] active = localState.activeFlags;
            boolean[] localPeak = localState.freeFlags;
            ArrayList<Track> tracks = localState.tracks;
            double[] spectrum = localState.magnitudes;
            // Hann-windowed DFT power at each tone bin (300 Hz plus 50 Hz steps).
            for (int j = 0; j < spectrum.length; j++) {
                // The DFT treats the averaged stream as 8000 samples per second, so a 160-sample
                // window resolves 50 Hz, matching the bin spacing; bin 4, for example, is 500 Hz.
                double frequency = 300 + j * 50;
                double re = 0, im = 0;
                for (int n = 0; n < 160; n++) {
                    double angle = 2 * Math.PI * frequency * n / 8000.0;
                    double w = (0.5 - 0.5 * Math.cos(2 * Math.PI * n / 160.0)) * frame[n];
                    re += w * Math.cos(angle);
                    im -= w * Math.sin(angle);
                }
                spectrum[j] = re * re + im * im;
            }
            System.arraycopy(spectrum, 0, copy, 0, spectrum.length);
            Arrays.sort(copy);
            // The noise floor is the value one eighth of the way up the sorted powers, so a few
            // strong tones do not raise it.
            double noise = copy[copy.length / 8];
            Arrays.fill(localPeak, false);
            Arrays.fill(nearPeak, false);
            for (int m = 0; m < spectrum.length; m++) {
                active[m] = localState.peaks[m].update(spectrum[m]);
            }
            for (int m = 1; m < spectrum.length - 1; m++) {
                // A bin counts only if its peak detector reports it active and its power exceeds
                // both ten times the noise floor and the absolute floor of 1e8.
                if (!active[m] || spectrum[m] <= Math.max(noise * 10, 1e8)) {
                    continue;
                }
                // Of two equal neighbouring maxima only the lower bin survives, because a tie is
                // allowed on the right but not on the left.
                if (spectrum[m] <= spectrum[m - 1] || spectrum[m] < spectrum[m + 1]) {
                    continue;
                }
                // Firmness compares the peak with the median of bins up to five away, skipping the
                // bin and its direct neighbours: for m 3 the sample is bins 0, 1, 5, 6, 7, 8 and
                // the median taken is scratch[3].
                int from = Math.max(0, m - 5);
                int to = Math.min(spectrum.length - 1, m + 5);
                int sample = 0;
                for (int b = from; b <= to; b++) {
                    if (Math.abs(b - m) >= 2) {
                        scratch[sample++] = spectrum[b];
                    }
                }
                Arrays.sort(scratch, 0, sample);
                // A firm peak must exceed sixteen times that median; an empty sample is never
                // firm.
                boolean firm = sample > 0 && spectrum[m] > 16 * scratch[sample / 2];
                // Reject peaks next to a much stronger peak or below a strong subharmonic.
                int minBin = Math.max(1, m - 2);
                int maxBin = Math.min(spectrum.length - 2, m + 2);
                boolean unstable = false;
                for (int b = minBin; b <= maxBin; b++) {
                    if (b != m && spectrum[b] > 16 * spectrum[m] && spectrum[b] > spectrum[b - 1] && spectrum[b] >= spectrum[b + 1]) {
                        unstable = true;
                        break;
                    }
                }
                if (!unstable) {
                    int bestBin = m * 50 + 300;
                    for (int k2 = 2; k2 <= 3 && !unstable; k2++) {
                        // Checks the tones at a half and a third of this frequency: for bin 10
                        // (800 Hz) the half lands on bin 2 (400 Hz), while the third rounds to bin
                        // -1 and is skipped.
                        int lowerBin = Math.round(((float) bestBin / k2 - 300) / 50);
                        if (lowerBin <= 0 || lowerBin >= spectrum.length - 1 || !active[lowerBin]) {
                            continue;
                        }
                        if (spectrum[lowerBin] > 16 * spectrum[m] && spectrum[lowerBin] > spectrum[lowerBin - 1] && spectrum[lowerBin] >= spectrum[lowerBin + 1]) {
                            unstable = true;
                        }
                    }
                }
                // localPeak marks usable peaks for matching; nearPeak also requires firmness and
                // only counts toward starting a track.
                localPeak[m] = !unstable;
                nearPeak[m] = !unstable && firm;
            }
            // Each track takes the nearest usable peak within 75 Hz of its centerFreq, but only a
            // peak that no other track is as close to; ties in distance go to the stronger bin.
            for (int i2 = 0; i2 < tracks.size(); i2++) {
                Track track = tracks.get(i2);
                int bestBin = -1, bestDistance = Integer.MAX_VALUE;
                double bestMagnitude = 0;
                for (int f = 1; f < localPeak.length - 1; f++) {
                    int freq = 300 + f * 50;
                    int d = Math.abs(freq - track.centerFreq);
                    if (!localPeak[f] || d > 75) {
                        continue;
                    }
                    boolean closest = true;
                    for (int j2 = 0; j2 < tracks.size(); j2++) {
                        if (j2 != i2 && Math.abs(freq - tracks.get(j2).centerFreq) <= d) {
                            closest = false;
                            break;
                        }
                    }
                    if (closest && (d < bestDistance || (d == bestDistance && spectrum[f] > bestMagnitude))) {
                        bestBin = f;
                        bestDistance = d;
                        bestMagnitude = spectrum[f];
                    }
                }
                if (bestBin >= 0) {
                    track.frequency = 300 + bestBin * 50;
                    track.lastSeen = windowStart;
                    // A claimed peak is cleared so neither another track nor the candidate pass
                    // below can use it.
                    localPeak[bestBin] = false;
                }
                // The on/off state recorded for the track comes from the active flag of its centre
                // bin, whether or not a peak matched this hop.
                int bin = (track.centerFreq - 300) / 50;
                SampleRing sampleHistory = track.ring;
                // A failure inside the ring only clears that ring; the track itself stays and
                // keeps receiving frames.
                try {
                    sampleHistory.pushSamples(windowStart, frame);
                } catch (RuntimeException | LinkageError ignored) {
                    sampleHistory.reset();
                }
                // Each hop adds an 80-sample run; absolute + 1 is the index just past the newest
                // sample.
                track.addRun(windowStart, 80, active[bin], absolute + 1);
                try {
                    sampleHistory.decodeAt(absolute + 1);
                } catch (RuntimeException | LinkageError ignored) {
                    sampleHistory.reset();
                }
            }
            // A track is dropped after more than 80 hops (6400 samples, as long as a candidate
            // may stay off) without a matching peak: the gaps between its elements are shorter.
            tracks.removeIf(track -> windowStart - track.lastSeen > 80 * 80);
            // Follow untracked peaks and start a track once one has keyed on and off.
            for (int n = 1; n < localPeak.length - 1; n++) {
                // Each bin holds at most one candidate, a small state machine that times how long
                // a peak stays on and off.
                Candidate2[] candidates = localState.candidates;
                Candidate2 candidate = candidates[n];
                if (localPeak[n]) {
                    // A candidate off for more than 6400 samples is replaced rather than
                    // reactivated; any other off candidate starts a new on-period here.
                    if (candidate == null || (!candidate.active && windowStart - candidate.lastSeen > 80 * 80)) {
                        candidate = new Candidate2();
                        candidate.active = true;
                        candidate.firstSeen = windowStart;
                        candidates[n] = candidate;
                    } else if (!candidate.active) {
                        candidate.active = true;
                        candidate.firstSeen = windowStart;
                    }
                    // Firm hits are only counted before a first on-period has been remembered.
                    if (nearPeak[n] && !candidate.confirmed) {
                        candidate.hits++;
                    }
                    continue;
                }
                if (candidate == null) {
                    continue;
                }
                if (!candidate.active) {
                    // An idle candidate expires after more than 6400 samples off.
                    if (windowStart - candidate.lastSeen > 80 * 80) {
                        candidates[n] = null;
                    }
                    continue;
                }
                candidate.active = false;
                // The on-period must last at least two hops (160 samples, 20 ms) and at most 6400
                // samples; anything else discards the candidate.
                long duration = windowStart - candidate.firstSeen;
                if (duration < 2 * 80 || duration > 80 * 80) {
                    candidates[n] = null;
                    continue;
                }
                // A short on-period of at most 2400 samples with two or more firm hits starts a
                // track at once; otherwise the first valid on-period is remembered and the next
                // valid one starts the track.
                if (candidate.confirmed || (candidate.hits >= 2 && duration <= 30 * 80)) {
                    candidates[n] = null;
                    // The candidate is already cleared, so with eight tracks, or one within 75 Hz,
                    // this keying is dropped.
                    if (tracks.size() >= 8) {
                        continue;
                    }
                    int frequency = 300 + n * 50;
                    boolean near = false;
                    for (Track track : tracks) {
                        if (Math.abs(frequency - track.centerFreq) <= 75) {
                            near = true;
                            break;
                        }
                    }
                    if (near) {
                        continue;
                    }
                    // runFrom is where the keying began: the remembered first on-period if there
                    // is one, else the current one.
                    long runFrom = candidate.confirmed ? candidate.runStart : candidate.firstSeen;
                    Track next = new Track(localState.nextId++, frequency, windowStart, runFrom, localState.startTime);
                    // retained is the oldest index still in the ring; older history cannot be
                    // replayed, so the new ring starts empty instead.
                    long retained = localState.latestIndex - (24000 - 1);
                    SampleRing history = next.ring;
                    if (runFrom >= retained && runFrom <= windowStart) {
                        try {
                            // Replays every 80-sample step of the stored signal from runFrom, so
                            // the new track's ring sees the keying that came before the track
                            // existed.
                            for (long p = runFrom; p <= windowStart; p += 80) {
                                if (p > localState.latestIndex - 159) {
                                    history.reset();
                                    break;
                                }
                                history.pushRing(p, longRing);
                            }
                        } catch (RuntimeException | LinkageError ignored) {
                            history.reset();
                        }
                    } else {
                        history.reset();
                    }
                    // The runs rebuild the keying seen so far: with runStart 1000, lastSeen 1800,
                    // firstSeen 2200 and windowStart 2600 they are on 800, off 400, on 400, then
                    // off 80 for the current hop.
                    if (candidate.confirmed) {
                        next.addRun(candidate.runStart, candidate.lastSeen - candidate.runStart, true, absolute + 1);
                        next.addRun(candidate.lastSeen, candidate.firstSeen - candidate.lastSeen, false, absolute + 1);
                    }
                    next.addRun(candidate.firstSeen, duration, true, absolute + 1);
                    next.addRun(windowStart, 80, false, absolute + 1);
                    try {
                        history.decodeAt(absolute + 1);
                    } catch (RuntimeException | LinkageError ignored) {
                        history.reset();
                    }
                    tracks.add(next);
                    continue;
                }
                // A first valid on-period without enough firm hits is remembered, from runStart to
                // its end in lastSeen.
                candidate.runStart = candidate.firstSeen;
                candidate.lastSeen = windowStart;
                candidate.confirmed = true;
            }
        }
        // lastEnd lets the next call detect a gap in averaged indices.
        localState.lastEnd = baseSample + miniCount;
        outputCount += miniCount;
    }

    /**
     * Returns one spot per current track with its id, latest matched frequency and text, passing
     * the decoder's current text, or an empty string without a decoder, through the ring's
     * takeDecoded.
     */
    public final List<SpotRecord7> getTracks() {
        ArrayList<SpotRecord7> result = new ArrayList<>(state.tracks.size());
        for (Track track : state.tracks) {
            SampleRing ring = track.ring;
            CwDecoder decoder = track.slot.decoder;
            String current = decoder == null ? "" : decoder.text.toString();
            String text;
            try {
                text = ring.takeDecoded(current);
            } catch (RuntimeException | LinkageError exception) {
                text = current;
                ring.reset();
            }
            result.add(new SpotRecord7(track.id, track.frequency, text));
        }
        ArrayList<SpotRecord7> copy = new ArrayList<>(result.size());
        for (SpotRecord7 spot : result) {
            copy.add(spot);
        }
        // The list is a fresh unmodifiable copy, so later changes to the tracks do not show in it.
        return Collections.unmodifiableList(copy);
    }
}
