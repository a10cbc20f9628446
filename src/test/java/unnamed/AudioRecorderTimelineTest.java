package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.BitSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The receive capture's timeline: 48 kHz blocks placed on the monotonic clock, and the UTC
 * windows that the decoder reads out of them (UTC = monotonic + the mapping's offset).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTimelineTest {
    private static final long MS = 1_000_000L;

    /** A 10 ms block (480 frames) from startMs on the monotonic clock, each sample its index + base. */
    private static SampleBlock block(long startMs, int base) {
        short[] samples = new short[480];
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (base + i);
        return new SampleBlock(480, startMs * MS, (startMs + 10) * MS, samples);
    }

    private static CaptureMapping mapping(AudioRecorder recorder, long offsetMs) {
        return new CaptureMapping(recorder.mappingVersion.get(), offsetMs * MS);
    }

    @Test
    public void windowCopiesCapturedSamplesAndMarksGapsInvalid() throws Exception {
        AudioRecorder recorder = new AudioRecorder(null, null, null, 1);
        recorder.appendChunk(block(1_000, 0));
        recorder.appendChunk(block(1_020, 1_000)); // 10 ms missing between them
        // UTC runs 5 s ahead of the monotonic clock here.
        PinnedDxccTable window = recorder.collectSamples(6_000, 6_030, mapping(recorder, 5_000));

        short[] samples = (short[]) window.pinned;
        assertEquals(30 * 48, samples.length);
        assertEquals(0, samples[0]);
        assertEquals(479, samples[479]);
        assertEquals(0, samples[480]);
        assertEquals(1_000, samples[960]);
        assertEquals(960, window.maxKeyLength);
        long[] bits = (long[]) window.extra;
        assertEquals((1440 + 63) / 64, bits.length);
        BitSet valid = BitSet.valueOf(bits);
        assertTrue(valid.get(479));
        assertFalse(valid.get(480));
        assertFalse(valid.get(959));
        assertTrue(valid.get(960));

        // A window that starts inside a block takes that block from the matching sample on.
        PinnedDxccTable inside = recorder.collectSamples(6_005, 6_015, mapping(recorder, 5_000));
        assertEquals(240, ((short[]) inside.pinned)[0]);
        assertEquals(240, inside.maxKeyLength);
    }

    @Test
    public void timelineKeepsSixtySecondsAndRestartsWhenTimeGoesBack() throws Exception {
        AudioRecorder recorder = new AudioRecorder(null, null, null, 1);
        recorder.appendChunk(block(1_000, 0));
        recorder.appendChunk(block(30_000, 100));
        recorder.appendChunk(block(61_100, 200));
        // The first block ended more than 60 s before the newest one.
        assertEquals(2, recorder.segments.size());
        assertEquals(30_000 * MS, recorder.segments.peekFirst().startNanos);

        recorder.appendChunk(block(50_000, 300));
        assertEquals(1, recorder.segments.size());
        assertArrayEquals(block(50_000, 300).samples, recorder.segments.peekFirst().samples);
    }

    @Test
    public void windowNotCapturedOrCutUnderAnOldMappingIsRefused() throws Exception {
        AudioRecorder recorder = new AudioRecorder(null, null, null, 1);
        recorder.appendChunk(block(1_000, 0));
        CaptureMapping current = mapping(recorder, 0);
        recorder.awaitCoverage(1_010, 0, current);
        try {
            recorder.awaitCoverage(1_025, 0, current);
            fail("a window past the captured audio was accepted");
        } catch (Exception lag) {
            assertTrue(lag instanceof IOException);
            assertTrue(lag.getMessage(), lag.getMessage().contains("lag=15ms"));
        }
        // A new recorder (a new timeline) makes windows mapped before it stale.
        recorder.mappingVersion.incrementAndGet();
        try {
            recorder.collectSamples(1_000, 1_010, current);
            fail("a window cut under an old UTC mapping was returned");
        } catch (InterruptedException expected) {
        }
        // Window lengths are checked before anything is read.
        assertEquals(0L, AudioRecorder.windowEndNanos(1_000, 60_001));
        assertEquals(0L, AudioRecorder.windowEndNanos(1_000, 0));
        assertEquals(16_000L, AudioRecorder.windowEndNanos(1_000, 15_000));
        assertNull(recorder.readWindow(1_000, 15_000, 12_640));
    }
}
