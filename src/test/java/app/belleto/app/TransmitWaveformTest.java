/*
 * Checks the Encoder the QSO selector uses for transmit frames. Each test shares one Encoder,
 * which is closed after every test. Asynchronous encodes hand back a SessionAdapter whose target
 * is a CompletableFuture of PCM samples. The tests feed those samples to the native decoder, check
 * that an identical frame reuses the cached waveform, check that empty input is rejected, and
 * check that only one encode waits behind the running one.
 */
package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AudioChunk;
import unnamed.Candidate;
import unnamed.Ft8Parser;
import unnamed.FtMode;
import unnamed.SessionAdapter;

/**
 * The transmit waveform, made by the Encoder that the QSO selector asks for each frame: what it
 * encodes must decode back to the message on the asked audio frequency.
 */
@RunWith(RobolectricTestRunner.class)
public class TransmitWaveformTest {
    /**
     * One instance per test; its worker must be shut down in closeEncoder so no encode outlives
     * the test.
     */
    private final Encoder encoder = new Encoder();

    @After
    public void closeEncoder() {
        encoder.close();
    }

    /**
     * Unwraps the future in target and waits at most 30 s, so a stalled encode fails the test
     * instead of hanging it.
     */
    private static short[] waveform(SessionAdapter pending) throws Exception {
        return (short[]) ((CompletableFuture<?>) pending.target).get(30, TimeUnit.SECONDS);
    }

    @Test
    public void encodedFrameDecodesBackToTheMessage() throws Exception {
        for (FtMode mode : new FtMode[] {FtMode.FT8, FtMode.FT4}) {
            short[] pcm = waveform(encoder.encodeAsync("K1ABC W0SIM EN34", mode, 1_200));
            // The PCM is decoded as 48 kHz audio with the mode's native id; timestamp 0 only
            // labels the spots.
            List<Candidate> decodes = Ft8Parser.parseSpots(0L, mode,
                    NativeDecoder.decodePcm(pcm, 48_000, mode.nativeId)).spots;
            assertEquals(mode.name(), 1, decodes.size());
            assertEquals("K1ABC W0SIM EN34", decodes.get(0).message);
            // The decoded frequency may differ from the asked 1,200 Hz by up to 5 Hz.
            assertEquals(1_200, decodes.get(0).frequencyHz, 5);
        }
    }

    @Test
    public void theLastWaveformIsReusedOnlyForTheSameFrame() {
        AudioChunk first = encoder.generatePcm("CQ W0SIM EN34", FtMode.FT8, 1_500);
        // A freshly generated chunk reports clipped false.
        assertFalse(first.clipped);
        // Surrounding blanks do not make another frame.
        AudioChunk again = encoder.generatePcm("  CQ W0SIM EN34 ", FtMode.FT8, 1_500);
        // The reused chunk reports clipped true, has timestamp 0 and shares the first chunk's
        // samples array.
        assertTrue(again.clipped);
        assertEquals(0L, again.timestamp);
        assertSame(first.samples, again.samples);
        // Another audio frequency or mode is another waveform.
        assertNotSame(first.samples, encoder.generatePcm("CQ W0SIM EN34", FtMode.FT8, 1_600).samples);
        assertNotSame(first.samples, encoder.generatePcm("CQ W0SIM EN34", FtMode.FT4, 1_500).samples);
    }

    @Test
    public void aFrameNeedsAMessageAndAMode() {
        // Null, empty and blank-only messages all fail with the same message.
        for (String message : new String[] {null, "", "   "}) {
            try {
                encoder.generatePcm(message, FtMode.FT8, 1_500);
                fail("encoded an empty message");
            } catch (IllegalArgumentException expected) {
                assertEquals("FTx message is empty.", expected.getMessage());
            }
        }
        try {
            encoder.generatePcm("CQ W0SIM EN34", null, 1_500);
            fail("encoded without a mode");
        } catch (IllegalArgumentException expected) {
            assertEquals("Digital mode is required.", expected.getMessage());
        }
    }

    @Test
    public void aNewerFrameReplacesTheOneWaitingAndNothingRunsAfterClose() throws Exception {
        SessionAdapter running;
        SessionAdapter waiting;
        SessionAdapter newer;
        // Holding the encoder keeps the first frame running, so the second one waits in the
        // single pending slot until the third takes its place.
        synchronized (encoder) {
            running = encoder.encodeAsync("CQ W0SIM EN34", FtMode.FT8, 1_500);
            waiting = encoder.encodeAsync("K1ABC W0SIM -10", FtMode.FT8, 1_500);
            newer = encoder.encodeAsync("K1ABC W0SIM R-10", FtMode.FT8, 1_500);
        }
        // The second request was dropped from the pending slot without running, so its future is
        // cancelled.
        assertTrue(((CompletableFuture<?>) waiting.target).isCancelled());
        assertTrue(waveform(running).length > 0);
        assertTrue(waveform(newer).length > 0);

        // closeEncoder closes again after this test, so a repeated close must not throw.
        encoder.close();
        try {
            // After close, a request is refused at once rather than being handed back as a future.
            encoder.encodeAsync("K1ABC W0SIM RR73", FtMode.FT8, 1_500);
            fail("encoded after close");
        } catch (RejectedExecutionException expected) {
        }
    }
}
