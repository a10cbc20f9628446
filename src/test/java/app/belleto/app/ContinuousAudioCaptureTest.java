package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The receive capture: AudioRecord is drained into a ring of timed chunks, and a decode window is
 * copied out of it by time. The rig's audio comes through Robolectric's AudioRecord shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class ContinuousAudioCaptureTest {
    private static final int RATE = 48_000;
    /** One second of audio, in 10 ms blocks of 480 samples; every sample of block b holds b + 1. */
    private static final int TOTAL = RATE;

    private ContinuousAudioCapture capture;

    /**
     * Feeds the blocks in reads of one block each. The shadowed hardware timestamp stays at frame
     * 0, so the capture times the audio by its frame count: the first read ends at time 0, and
     * block b (b >= 1) covers [(b - 1) * 10, b * 10) ms on the app clock.
     */
    private ContinuousAudioCapture startCapture() throws InterruptedException {
        int[] position = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                if (position[0] >= TOTAL) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                int count = Math.min(480, Math.min(size, TOTAL - position[0]));
                for (int i = 0; i < count; i++) {
                    audio[offset + i] = (short) ((position[0] + i) / 480 + 1);
                }
                position[0] += count;
                return count;
            }
        });
        // The app clock is the monotonic clock, so hardware time maps onto it one to one.
        capture = new ContinuousAudioCapture(null, () -> System.nanoTime() / 1_000_000L, null);
        capture.start();
        long deadline = System.currentTimeMillis() + 5_000L;
        while (position[0] < TOTAL && System.currentTimeMillis() < deadline) Thread.sleep(5);
        assertEquals("the capture drained the source", TOTAL, position[0]);
        return capture;
    }

    @After
    public void stop() throws InterruptedException {
        if (capture != null) capture.closeAndAwait(2_000L);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aDecodeWindowIsCopiedOutOfTheRunningCaptureByTime() throws Exception {
        startCapture();
        ContinuousAudioCapture.PcmWindow window = capture.captureWindow(100L, 500L);
        assertEquals(24_000, window.sampleCount);
        assertEquals(48_000, window.sampleRate);
        // Samples 4,800..28,799 of the window's timeline: blocks 11..60, at the middle of each.
        for (int ms = 0; ms < 500; ms += 10) {
            assertEquals("block at " + (100 + ms) + " ms", 100 / 10 + ms / 10 + 2,
                    window.samples[(ms + 5) * 48]);
        }
        assertEquals(0, window.intentionalPaddingSampleCount);
        assertTrue(window.missingSampleCount <= 48);
        assertTrue(window.summary(), window.summary().startsWith("RX capture: samples=24000"));
        assertTrue(capture.isRunning());
        assertEquals(null, capture.failure());
    }

    @Test
    public void aWindowTheCaptureDoesNotHoldIsRefused() throws Exception {
        startCapture();
        // The window starts before the first captured sample.
        try {
            capture.captureWindow(-1_000L, 500L);
            fail("a window before the capture began was filled");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("started after the decode window"));
        }
        // Once the reader has stopped, a window past the last sample fails at once instead of
        // waiting for audio that cannot come.
        assertTrue(capture.closeAndAwait(2_000L));
        long began = System.currentTimeMillis();
        try {
            capture.captureWindow(500L, 1_000L);
            fail("a window past the captured audio was filled");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("not caught up to the decode window"));
        }
        assertTrue(System.currentTimeMillis() - began < 2_000L);
    }

    @Test
    public void aPaddedWindowCountsTheUncoveredTailAsPaddingNotAsLostAudio() throws Exception {
        startCapture();
        // 600 ms are decoded out of a 1,500 ms output window; the audio runs out at about 990 ms.
        ContinuousAudioCapture.PcmWindow window = capture.capturePaddedWindow(0L, 600L, 1_500L);
        assertEquals(72_000, window.sampleCount);
        assertEquals(72_000 - 28_800, window.intentionalPaddingSampleCount);
        // Audio past the covered 600 ms is still copied while the ring holds it.
        assertTrue(window.copiedSampleCount >= 47_000);
        assertEquals(0, window.discontinuityMissingSampleCount);
        // The tail past the captured audio stays digital silence.
        assertEquals(0, window.samples[71_999]);
        assertEquals(2, window.samples[240]);
    }
}
