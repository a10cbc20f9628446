/*
 * Checks that the captured audio is complete, then tries each entry of timeOffsets in turn. For
 * each offset it cuts three consecutive 15-second windows out of the 48-samples-per-millisecond
 * capture and decodes each one through NativeDecoder. It parses the JSON into candidates and pools
 * them as ContactSnapshot rows. The pooled rows of each offset go to
 * ClubLogClient.computeConsensus, and the results are ranked against each other. checkCancelled
 * runs before every offset and every slot, so a cancel stops work between windows. Input problems
 * are reported through SpotClient.raiseIo, and the call then returns null.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AlignmentResult;
import unnamed.AudioSample;
import unnamed.Candidate;
import unnamed.ClockController;
import unnamed.ClubLogClient;
import unnamed.Ft8Parser;
import unnamed.FtMode;
import unnamed.ItemList;
import unnamed.ContactSnapshot;
import unnamed.RetuneTask;
import unnamed.SpotClient;

/**
 * For each time offset in {@link #timeOffsets}, decodes three
 * consecutive FT8 slots and builds a consensus; keeps the offset
 * whose consensus ranks best.
 */
public final class Ft8SyncDecoder {
    /**
     * Millisecond shifts added to every slot start, moving all three windows 5 s earlier, not at
     * all, or 5 s later. Their order matters for ties, because a later offset replaces the best
     * one only when it ranks strictly better.
     */
    public static final int[] timeOffsets = {
            -5_000,
            0,
            5_000
    };

    public final ItemList decodeBest(
            AudioSample audio,
            long slotSpacingMs,
            int toleranceHz,
            RetuneTask permit)
            throws InterruptedException {
        short[] captured = audio.samples;
        // An empty capture is rejected before any window arithmetic runs.
        if (audio.sampleCount <= 0L) {
            SpotClient.raiseIo(
                    "Decode Sync did not receive an audio sample.");
            return null;
        }
        // Rejects any middle gap, and rejects the audio when headSamples covers less than 99.5% of
        // sampleCount. Example: with sampleCount 2,000,000, headSamples 1,990,000 gives
        // 1,990,000,000, which is not below 1,990,000,000, so it passes; 1,989,999 fails.
        if (audio.middleSamples > 0L
                || audio.headSamples * 1000L
                < audio.sampleCount * 995L) {
            SpotClient.raiseIo(
                    "Decode Sync audio contains missing or discontinuous samples.");
            return null;
        }
        AlignmentResult best = null;
        int bestOffset = 0;
        for (int offset : timeOffsets) {
            checkCancelled(permit);
            ArrayList<ContactSnapshot> spots =
                    new ArrayList<>();
            for (int slot = 0; slot < 3; slot++) {
                checkCancelled(permit);
                // Slot start in the caller's time base: spacing plus 5 s, plus 15 s per slot, plus
                // the offset.
                long slotStart = slotSpacingMs
                        + 5_000L
                        + slot * 15_000L
                        + offset;
                // Removing slotSpacingMs leaves milliseconds from the start of the capture, and
                // times 48 turns them into sample indexes. Example: offset -5000, slot 0 gives 0
                // ms, so sample 0. Offset +5000, slot 2 gives 40,000 ms, so sample 1,920,000.
                long sampleStart = (slotStart
                        - slotSpacingMs)
                        * 48_000L / 1_000L;
                // Each window is 15 s, which is 720,000 samples. With the largest offset the last
                // window ends at 2,640,000, so the capture needs 55 s for every offset to fit.
                long sampleEnd = sampleStart
                        + 15L * 48_000L;
                // One window outside the capture ends the whole call with null, discarding offsets
                // that were already decoded. The int bounds keep the casts below from wrapping.
                if (sampleStart < 0L
                        || sampleEnd > captured.length
                        || sampleStart
                        > Integer.MAX_VALUE
                        || sampleEnd
                        > Integer.MAX_VALUE) {
                    SpotClient.raiseIo(
                            "Decode Sync FT8 window is outside "
                                    + "the captured audio.");
                    return null;
                }
                // Copies exactly the window's samples, so the decoder receives a standalone array.
                short[] pcm = Arrays.copyOfRange(
                        captured,
                        (int) sampleStart,
                        (int) sampleEnd);
                String json = NativeDecoder.decodePcmAdvanced(
                                pcm,
                                48_000,
                                0,
                                200,
                                3_000,
                                1,
                                false,
                                3_000,
                                false,
                                Long.MIN_VALUE,
                                0,
                                2_500,
                                "",
                                "",
                                "");
                // The candidates list is cast unchecked, and each element is expected to be a
                // Candidate. slotStart is passed as the time the parsed spots belong to.
                for (Candidate row : (List<Candidate>) Ft8Parser
                        .parseSpots(
                                slotStart,
                                FtMode.FT8,
                                json)
                        .candidates) {
                    // Every row carries its slot start, plus secondaryScore times 1000 shifted by
                    // the offset. Example: a score of 0.4 at offset -5000 gives 400 - 5000 =
                    // -4600.
                    spots.add(
                            new ContactSnapshot(
                                    row.note,
                                    slotStart,
                                    row.secondaryScore
                                            * 1_000d
                                            + offset,
                                    row.isActionable(),
                                    row.active,
                                    row.confidence));
                }
            }
            // One consensus is built over the rows of all three slots together, with the caller's
            // frequency tolerance.
            AlignmentResult candidate =
                    ClubLogClient
                            .computeConsensus(
                                    spots,
                                    toleranceHz);
            // Ranks a locked result above an unlocked one, then more matches, then a higher score,
            // then fewer errors, then the smaller absolute offsetHz. Because every test is strict,
            // a full tie keeps the earlier offset.
            if (best == null
                    || (candidate.locked
                    != best.locked
                    ? candidate.locked
                    : candidate.matches
                    != best.matches
                    ? candidate.matches
                    > best.matches
                    : candidate.score
                    != best.score
                    ? candidate.score
                    > best.score
                    : candidate.errors
                    != best.errors
                    ? candidate.errors
                    < best.errors
                    : Math.abs(
                                    candidate
                                            .offsetHz)
                            < Math.abs(
                            best.offsetHz))) {
                best = candidate;
                bestOffset = offset;
            }
        }
        // best stays null only when timeOffsets is empty; an empty consensus with offset 0 is then
        // returned.
        if (best == null) {
            best = ClubLogClient
                    .computeConsensus(
                            new ArrayList<>(),
                            toleranceHz);
        }
        // Pairs the winning offset in milliseconds with its consensus.
        return new ItemList(
                bestOffset,
                best);
    }

    /**
     * Throws when the thread's interrupt flag is set, without clearing it, or when the
     * ClockController in permit.payload reports permit.id as a stale generation. A payload of any
     * other type fails the cast.
     */
    public static void checkCancelled(
            RetuneTask permit)
            throws InterruptedException {
        if (Thread.currentThread()
                .isInterrupted()
                || ((ClockController) permit
                .payload)
                .isStaleGeneration(
                        permit.id)) {
            throw new InterruptedException(
                    "Decode Sync cancelled.");
        }
    }
}
