/*
 * Follows one Morse tone stream in real time, with times counted in 8 kHz samples. pushSamples or
 * pushRing turns each 160-sample block, taken every 80 samples, into one complex tone amplitude
 * stored in a 1000-hop ring. addRun records the key-down and key-up runs in hop units. decodeAt,
 * on a grid of 800 samples from origin, estimates the dit and gap lengths, matches the quiet gaps
 * to the character slots in pendingText, startTimes and endTimes, and commits text up to each long
 * gap. takeDecoded returns that text with some spaces removed. Any input out of step calls reset,
 * after which every method does nothing.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public final class SampleRing {
    private static final int spectrumSize = 1000;
    public final long startTime, origin;
    /**
     * Windowed complex mixer taps, one per sample in a 160-sample block.
     */
    public final double[] cosWindow = new double[160], sinWindow = new double[160];
    /**
     * Indexed by hop number modulo 1000, so only the latest 1000 hops can be read back.
     */
    public final float[] realBuf = new float[1000], imagBuf = new float[1000];
    /**
     * Scratch for medianMagnitude; its range check keeps the count at or below 1000.
     */
    public final double[] magScratch = new double[1000];
    public final ArrayList<KeyPosition> runs = new ArrayList<>();
    public final ArrayList<Long> startTimes = new ArrayList<>();
    public final ArrayList<Long> endTimes = new ArrayList<>();
    public final HashSet<Integer> pendingIndices = new HashSet<>(), spacedIndices = new HashSet<>();
    /**
     * committed holds the accepted text as decoded, rendered holds the same text with spaces
     * spread, and pendingText holds the text not yet accepted.
     */
    public final StringBuilder committed = new StringBuilder(), rendered = new StringBuilder(), pendingText = new StringBuilder();
    /**
     * latitude holds the dit estimate and longitude the gap estimate, both in hops; null until
     * decodeAt can derive them.
     */
    public GeoPoint2 cadence;
    public boolean failed;
    public boolean mismatch;
    /**
     * lastAccepted is the slot index of the last long gap handled in the current pending text, or
     * -1 after each commit.
     */
    public int writeIndex, consumed, lastAccepted = -1;
    /**
     * nextSampleTime and expectedStart are where the next block and the next run must begin;
     * lastRef must never decrease.
     */
    public long nextSampleTime, expectedStart, lastRef = -1, lastStamp = -1, lastMark = -1, lastTime = -1;

    public SampleRing(int toneHz, long startTime, long origin) {
        if (toneHz <= 0 || startTime < origin || origin < 0) Log2.fail("CW track source is invalid");
        this.startTime = startTime;
        this.origin = origin;
        nextSampleTime = expectedStart = startTime;
        // Hann-windowed mixer for the tone, sampled at 8 kHz
        for (int i = 0; i < 160; i++) {
            // Dividing by 159 makes the window zero at both the first and the last tap.
            double window = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / 159);
            cosWindow[i] = window * Math.cos(2.0 * Math.PI * toneHz * i / 8000.0);
            // The negated sine makes each block sum the complex amplitude of the tone at toneHz.
            sinWindow[i] = -window * Math.sin(2.0 * Math.PI * toneHz * i / 8000.0);
        }
    }

    /**
     * Sorts the given array in place; the callers here always pass at least three values.
     */
    public static double median(double[] values) {
        Arrays.sort(values);
        int middle = values.length / 2;
        return values.length % 2 == 0 ? (values[middle - 1] + values[middle]) / 2.0 : values[middle];
    }

    /**
     * Rebuilds the text so each character keeps its following spaces unless its slot index is in
     * indices, in which case they are dropped; for example "A B C" with {0,1} gives "ABC". Returns
     * null where countSlots does.
     */
    public static String spreadSpaces(String decoded, HashSet<Integer> indices) {
        if (indices.isEmpty()) return decoded;
        int[] counts = countSlots(decoded);
        if (counts == null) return null;
        StringBuilder builder = new StringBuilder(decoded.length());
        int slot = 0;
        for (int i = 0; i < decoded.length(); i++) {
            char character = decoded.charAt(i);
            if (character == ' ') continue;
            builder.append(character);
            if (!indices.contains(slot++)) {
                int count = counts[slot - 1];
                if (count < 0) {
                    Log2.fail("count is negative: " + count);
                    return null;
                }
                builder.append(" ".repeat(count));
            }
        }
        return builder.toString();
    }

    /**
     * Returns, for each non-space character, the number of spaces after it; for example "AB  C"
     * gives [0,2,0]. Returns null for a leading space or any other whitespace character.
     */
    public static int[] countSlots(String text) {
        int slots = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ') slots++;
        }
        int[] counts = new int[slots];
        int slot = -1;
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (character == ' ') {
                if (slot < 0) return null;
                counts[slot]++;
            } else if (Character.isWhitespace(character)) return null;
            else slot++;
        }
        return counts;
    }

    public void pushSamples(long time, short[] samples) {
        if (failed) return;
        // Blocks must be exactly 160 samples long and start 80 samples apart, so the blocks
        // overlap by half; any gap fails the whole stream.
        if (samples.length != 160 || time != nextSampleTime) {
            reset();
            return;
        }
        double real = 0.0, imaginary = 0.0;
        for (int i = 0; i < 160; i++) {
            real += samples[i] * cosWindow[i];
            imaginary += samples[i] * sinWindow[i];
        }
        realBuf[writeIndex % spectrumSize] = (float) real;
        imagBuf[writeIndex % spectrumSize] = (float) imaginary;
        writeIndex++;
        nextSampleTime += 80;
    }

    public void pushRing(long time, short[] ring) {
        if (failed) return;
        if (ring.length < 160 || time != nextSampleTime) {
            reset();
            return;
        }
        double real = 0.0, imaginary = 0.0;
        for (int i = 0; i < 160; i++) {
            // Reads the block from a circular buffer, taking sample time+i at its position modulo
            // the buffer length.
            double value = ring[(int) ((time + i) % ring.length)];
            real += value * cosWindow[i];
            imaginary += value * sinWindow[i];
        }
        realBuf[writeIndex % spectrumSize] = (float) real;
        imagBuf[writeIndex % spectrumSize] = (float) imaginary;
        writeIndex++;
        nextSampleTime += 80;
    }

    public void addRun(long start, long length, boolean keyed, long referenceTime) {
        if (failed) return;
        // A run must start where the last one ended, span whole hops without overflowing, and its
        // reference time must not come before its end or go backwards; at most 1024 runs are kept.
        if (start != expectedStart || length <= 0 || length % 80 != 0 || start > Long.MAX_VALUE - length || referenceTime < start + length || referenceTime < lastRef || runs.size() >= 1024) {
            reset();
            return;
        }
        int beginSample = (int) ((start - startTime) / 80);
        int sampleCount = (int) (length / 80);
        char next = keyed ? '1' : '0';
        // The end field holds a run length in hops, not an end index, so two runs of the same kind
        // are merged by adding their lengths.
        if (!runs.isEmpty() && runs.get(runs.size() - 1).letter == next) {
            KeyPosition last = runs.remove(runs.size() - 1);
            runs.add(new KeyPosition(next, last.start, last.end + sampleCount));
        } else runs.add(new KeyPosition(next, beginSample, sampleCount));
        expectedStart = start + length;
        lastRef = referenceTime;
    }

    /**
     * Returns the start and length of each key-up run between two key-down runs that is at least 2
     * units long, with both neighbours at least half a unit long. Its median tone level must be at
     * most half that of the weaker neighbour; for example, neighbours at 400 and 300 accept a gap
     * at 140 (140 ≤ 150).
     */
    public ArrayList<IntPair2> findPairs(ArrayList<KeyPosition> chars, double unit) {
        ArrayList<IntPair2> positions = new ArrayList<>();
        for (int i = 1; i + 1 < chars.size(); i++) {
            KeyPosition previous = chars.get(i - 1), current = chars.get(i), next = chars.get(i + 1);
            if (current.letter != '0' || previous.letter != '1' || next.letter != '1' || current.end < 2 * unit || previous.end < unit / 2 || next.end < unit / 2) continue;
            Double currentMedian = medianMagnitude(current.start, current.end), previousMedian = medianMagnitude(previous.start, previous.end), nextMedian = medianMagnitude(next.start, next.end);
            if (currentMedian != null && previousMedian != null && nextMedian != null && Math.min(previousMedian, nextMedian) > 0 && currentMedian <= 0.5 * Math.min(previousMedian, nextMedian)) positions.add(new IntPair2(current.start, current.end));
        }
        return positions;
    }

    /**
     * failed is never cleared in this class, so one reset stops the object for good.
     */
    public void reset() {
        failed = true;
        Arrays.fill(realBuf, 0.0f);
        Arrays.fill(imagBuf, 0.0f);
        Arrays.fill(magScratch, 0.0);
        runs.clear();
        startTimes.clear();
        endTimes.clear();
        pendingIndices.clear();
        spacedIndices.clear();
        committed.setLength(0);
        rendered.setLength(0);
        pendingText.setLength(0);
        cadence = null;
        mismatch = false;
    }

    public Double medianMagnitude(int start, int end) {
        // Trims a quarter of the length from each end; start 100 and length 8 give hops 102..105.
        // Returns null when the range is empty, unwritten, or older than the ring holds.
        int inset = Math.max(0, end / 4), first = start + inset, last = start + end - inset;
        if (first < Math.max(0, writeIndex - spectrumSize) || last > writeIndex || first >= last) return null;
        int count = last - first;
        for (int i = first; i < last; i++) magScratch[i - first] = Math.hypot(realBuf[i % spectrumSize], imagBuf[i % spectrumSize]);
        Arrays.sort(magScratch, 0, count);
        int middle = count / 2;
        return count % 2 == 0 ? (magScratch[middle - 1] + magScratch[middle]) / 2.0 : magScratch[middle];
    }

    public String takeDecoded(String decoded) {
        // The caller's decoded text must equal committed plus pending exactly, or tracking stops
        // and the input is returned unchanged.
        if (failed || !(committed.toString() + pendingText).equals(decoded)) {
            reset();
            return decoded;
        }
        String spread = spreadSpaces(pendingText.toString(), spacedIndices);
        return spread == null ? decoded : rendered.toString() + spread;
    }

    public void decodeAt(long now) {
        // Runs only once per 800-sample step counted from origin, and only for strictly later
        // times.
        if (failed || now <= lastTime || (now - origin) % 800 != 0) return;
        lastTime = now;
        long sampleCount = (now - startTime) / 80;
        ArrayList<KeyPosition> visible = null;
        // Keeps the runs that start before now, clipping the last one at now.
        if (sampleCount > 0 && sampleCount <= Integer.MAX_VALUE && !runs.isEmpty()) {
            visible = new ArrayList<>(runs.size());
            for (KeyPosition run : runs) {
                if (run.start >= sampleCount) break;
                visible.add(new KeyPosition(run.letter, run.start, (int) Math.min(run.end, sampleCount - run.start)));
            }
            if (visible.isEmpty()) visible = null;
        }
        if (visible == null || endTimes.isEmpty()) return;
        if (cadence == null) {
            ArrayList<Integer> dots = new ArrayList<>();
            for (int i = 0; i + 1 < visible.size(); i++) {
                // Dot candidates are key-down runs of at least 2 hops that are followed by a
                // key-up run.
                if (visible.get(i).letter == '1' && visible.get(i + 1).letter == '0' && visible.get(i).end >= 2) dots.add(visible.get(i).end);
            }
            if (dots.size() >= 6) {
                dots.sort(Comparator.<Integer>naturalOrder());
                // The dit is the median of the shorter half of the candidates, with at least
                // three; for example [3,3,4,4,9,10] uses [3,3,4] and gives 3.
                double[] shortest = new double[Math.max(3, dots.size() / 2)];
                for (int i = 0; i < shortest.length; i++) shortest[i] = dots.get(i);
                double dit = median(shortest);
                if (dit >= 2 && dit <= 24) {
                    ArrayList<IntPair2> characters = findPairs(visible, dit);
                    if (characters.size() >= 3) {
                        // Uses the first three confirmed gaps, sorted. If the two shortest are
                        // within 25% and the longest is at least 1.8 times the middle one, their
                        // mean is used (6,7,14 gives 6.5); if all three are within 25%, their
                        // median is used. Otherwise there is no cadence.
                        double[] values = {characters.get(0).second, characters.get(1).second, characters.get(2).second};
                        Arrays.sort(values);
                        double intra = Double.NaN;
                        if (values[0] > 0 && values[1] / values[0] <= 1.25) {
                            if (values[2] / values[1] >= 1.8) intra = (values[0] + values[1]) / 2.0;
                            else if (values[2] / values[0] <= 1.25) intra = median(values);
                        }
                        if (!Double.isNaN(intra)) cadence = new GeoPoint2(dit, intra);
                    }
                }
            }
        }
        if (cadence == null) return;
        // Here intra is the dit estimate, cadence.latitude.
        double intra = cadence.latitude;
        ArrayList<SlotKey> slots = new ArrayList<>();
        for (int i = 1; i < visible.size(); i++) {
            KeyPosition slot = visible.get(i);
            // Slots are key-up runs after a key-down run that last at least two dits; the flag
            // marks slots followed by another key-down run.
            if (slot.letter != '0' || visible.get(i - 1).letter != '1' || slot.end < 2 * intra) continue;
            slots.add(new SlotKey(slot.start, slot.end, (i + 1) < visible.size() && visible.get(i + 1).letter == '1'));
        }
        // Slots are only used if they pair one-to-one with startTimes and endTimes, each starting
        // at its recorded start time and no later than its end time.
        ArrayList<SlotKey> sourceSlots = slots.size() != endTimes.size() ? null : slots;
        for (int i = 0; sourceSlots != null && i < slots.size(); i++) {
            long timeStamp = startTime + sourceSlots.get(i).firstValue * 80L;
            if (timeStamp != startTimes.get(i) || timeStamp > endTimes.get(i)) {
                sourceSlots = null;
                break;
            }
        }
        ArrayList<SlotKey> confirmed = sourceSlots;
        int[] counts = countSlots(pendingText.toString());
        if (confirmed == null || counts == null || confirmed.size() != counts.length) {
            // When nothing matches, the cadence is dropped so it can be estimated again, unless
            // spacing work is already recorded.
            if (spacedIndices.isEmpty() && !mismatch) {
                cadence = null;
                pendingIndices.clear();
            }
            return;
        }
        HashMap<Integer, Integer> pairs = new HashMap<>();
        for (IntPair2 pair : findPairs(visible, cadence.latitude)) {
            pairs.put(pair.first, pair.second);
        }
        for (int i = 0; i < sourceSlots.size(); i++) {
            SlotKey slot = sourceSlots.get(i);
            boolean threeCell = slot.flag;
            int start = slot.firstValue;
            int pulse = slot.secondValue;
            int end = start + pulse;
            // Only slots between two key-down runs whose length the spectrum confirms, and which
            // have already ended by now, are considered.
            if (!threeCell || !Integer.valueOf(pulse).equals(pairs.get(start)) || end * 80L + startTime > now) continue;
            // A short gap after a character that has spaces becomes a candidate for losing them.
            if (counts[i] > 0 && pulse <= cadence.longitude * 1.25 && (cadence.longitude >= 12.0 * intra || pulse <= 10.0 * intra) && i > lastAccepted) pendingIndices.add(i);
            // A long gap ends a word. If every spaced slot since the last one is a candidate, with
            // at least one, they all lose their spaces when rendered. Text through this slot and
            // its trailing spaces is then committed.
            if (counts[i] > 0 && pulse >= Math.max(cadence.longitude * 1.8, 5.0 * intra) && i > lastAccepted) {
                boolean complete = true, repeated = false;
                for (int gap = lastAccepted + 1; gap < i; gap++) {
                    if (counts[gap] <= 0) continue;
                    if (pendingIndices.contains(gap)) repeated = true;
                    else {
                        complete = false;
                        break;
                    }
                }
                if (complete && repeated) {
                    for (int gap = lastAccepted + 1; gap < i; gap++) {
                        if (counts[gap] > 0) spacedIndices.add(gap);
                    }
                }
                lastAccepted = i;
                int boundary = i;
                pendingIndices.removeIf(index -> index < boundary);
                int character = 0, consumedSlots = 0;
                while (character < pendingText.length() && consumedSlots < i + 1) {
                    if (pendingText.charAt(character) != ' ') consumedSlots++;
                    character++;
                }
                while (character < pendingText.length() && pendingText.charAt(character) == ' ') character++;
                // consumedSlots falls short when pendingText has fewer characters than slots;
                // committed text is capped at 8192 characters.
                if (consumedSlots != i + 1 || committed.length() + character > 8192) {
                    reset();
                    return;
                }
                String accepted = pendingText.substring(0, character), spread = spreadSpaces(accepted, spacedIndices);
                if (spread == null) {
                    reset();
                    return;
                }
                committed.append(accepted);
                rendered.append(spread);
                mismatch |= !accepted.equals(spread);
                pendingText.delete(0, character);
                startTimes.subList(0, i + 1).clear();
                endTimes.subList(0, i + 1).clear();
                // Run starts stay absolute hop indices, so the runs left behind still line up with
                // the ring buffer.
                runs.removeIf(run -> run.start < end);
                consumed -= character;
                HashSet<Integer> moved = new HashSet<>();
                // Moves the remaining candidate indices down so they count from the first
                // uncommitted slot.
                for (int pending : pendingIndices) if (pending >= i + 1) moved.add(pending - i - 1);
                pendingIndices.clear();
                pendingIndices.addAll(moved);
                spacedIndices.clear();
                lastAccepted = -1;
                return;
            }
        }
    }
}
