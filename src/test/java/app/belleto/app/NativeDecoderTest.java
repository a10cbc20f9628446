/*
 * Round-trips a fixed message through NativeDecoder. generateTxPcm renders the message as a 1500
 * Hz tone, one of three decode entry points turns it into raw text at a 48 000 Hz sample rate, and
 * FtxDecoderParser turns that text into a DecodeWindow whose single spot must match the message
 * field by field. The configured decode is also checked with a frequency window that leaves out
 * the signal, and seeded Gaussian noise must decode to no spots in any DigitalMode.
 */
package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the cqftxdecoder library (stubs/cqftxdecoder, loaded through java.library.path) end to
 * end: what generateTxPcm encodes must come back whole through the decoder and FtxDecoderParser.
 * It runs in Robolectric's sandbox, like the app's tests that load the library: a JVM loads it in
 * one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeDecoderTest {
    /**
     * Addressed call, sender and report; assertDecodedOnce checks each part separately.
     */
    private static final String MESSAGE = "W0SIM K1ABC R-08";

    @Test
    public void ft8MessageRoundTrips() {
        // 1_500f is the audio offset that the decoded spot must come back at, within 5 Hz.
        short[] pcm = NativeDecoder.generateTxPcm(MESSAGE, DigitalMode.FT8.protocol, 1_500f);
        assertDecodedOnce(DigitalMode.FT8, NativeDecoder.decodePcm(pcm, 48_000, DigitalMode.FT8.protocol));
    }

    @Test
    public void ft4MessageRoundTripsThroughTheEnginePass() {
        short[] pcm = NativeDecoder.generateTxPcm(MESSAGE, DigitalMode.FT4.protocol, 1_500f);
        assertDecodedOnce(DigitalMode.FT4, NativeDecoder.decodePcmAdvanced(pcm, 48_000,
                DigitalMode.FT4.protocol, 200, 3_000, 1, true, 3_000, false, 0L, 0, 2_500,
                "", "", "W0SIM"));
    }

    @Test
    public void configuredDecodeKeepsToTheAskedBand() {
        short[] pcm = NativeDecoder.generateTxPcm(MESSAGE, DigitalMode.FT8.protocol, 1_500f);
        // The 1400–1600 Hz window contains the 1500 Hz signal, so it decodes; the 2000–3000 Hz
        // window excludes it, so no spots come back.
        assertDecodedOnce(DigitalMode.FT8, configured(pcm, 1_400, 1_600));
        assertTrue(FtxDecoderParser.parse(configured(pcm, 2_000, 3_000), DigitalMode.FT8, 0L)
                .spots.isEmpty());
    }

    /**
     * Fixes every argument except the search window, so the two calls above differ only in
     * frequency range.
     */
    private static String configured(short[] pcm, int minFrequencyHz, int maxFrequencyHz) {
        return NativeDecoder.decodePcmConfigured(pcm, null, 48_000, DigitalMode.FT8.protocol,
                minFrequencyHz, maxFrequencyHz, 2, true, 3_000, false, 0L, 0, 2_500, "", "", "",
                new int[0]);
    }

    @Test
    public void noiseAloneDecodesToNothing() {
        // A fixed seed produces the same noise on every run; 720 000 samples at 48 000 Hz is 15
        // seconds of audio.
        Random random = new Random(4_242L);
        short[] noise = new short[720_000];
        for (int i = 0; i < noise.length; i++) {
            noise[i] = (short) Math.round(random.nextGaussian() * 2_000);
        }
        for (DigitalMode mode : DigitalMode.values()) {
            String raw = NativeDecoder.decodePcm(noise, 48_000, mode.protocol);
            // Even with nothing to decode, the raw output must be a string the parser can read; it
            // is passed as the assertion message so a failure shows it.
            assertNotNull(raw);
            assertTrue(raw, FtxDecoderParser.parse(raw, mode, 0L).spots.isEmpty());
        }
    }

    private static void assertDecodedOnce(DigitalMode mode, String raw) {
        DecodeWindow window = FtxDecoderParser.parse(raw, mode, 0L);
        // Exactly one spot is required, so a duplicate decode of the same signal also fails.
        assertEquals(raw, 1, window.spots.size());
        DecodedSpot spot = window.spots.get(0);
        assertEquals(MESSAGE, spot.message);
        assertEquals("K1ABC", spot.callsign);
        assertEquals("W0SIM", spot.addressedCallsign);
        assertEquals("R-08", spot.report);
        // The offset may be off by 5 Hz and the time offset by 0.1 s.
        assertEquals(1_500, spot.audioFrequency, 5);
        assertEquals(0.0, spot.timeOffset, 0.1);
    }
}
