package app.belleto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** What the transmit audio rests on: the operator's TX offset, the stereo frames and a mid-slot replacement. */
public class TxAudioRulesTest {
    @Test
    public void txOffsetFieldKeepsTheSignalInsideThePassband() {
        assertEquals(1500, TxAudioOffset.parse(" 1,500 ", DigitalMode.FT8));
        assertEquals(2950, TxAudioOffset.parse("2950", DigitalMode.FT8));
        // FT4 is wider, so its highest offset is lower.
        assertEquals(2910, TxAudioOffset.parse("2910", DigitalMode.FT4));
        expectRefused("2950", DigitalMode.FT4, "Offset must be between 200 and 2910 Hz");
        expectRefused("199", DigitalMode.FT8, "Offset must be between 200 and 2950 Hz");
        expectRefused("-5", DigitalMode.FT8, "Offset must be between 200 and 2950 Hz");
        expectRefused("15OO", DigitalMode.FT8, "Enter the audio offset in Hz, such as 1500");
        expectRefused("  ", DigitalMode.FT8, "Enter a TX offset");
    }

    @Test
    public void monoToneIsPlayedOnBothChannelsAndAReplacementStartsWhereTheSlotHasGot() {
        assertArrayEquals(new short[] {3, 3, -7, -7, 12, 12}, TxPcmChannels.duplicateMonoToStereo(new short[] {3, -7, 12}));
        assertEquals(2, TxPcmChannels.completeFramesForElements(5));
        assertEquals(0, TxPcmChannels.framesToElements(-4));

        // 250 ms into the transmission, a new message replaces the rest of a 12.64 s FT8 tone.
        int samples = 48_000 * 12_640 / 1_000;
        TxPcmReplacementWindow window = TxPcmReplacementWindow.at(samples, 48_000, 0L, 1_000L, 13_000L, 1_250L);
        assertEquals(250L, window.skipMillis);
        assertEquals(11_750L, window.durationMillis);
        assertEquals(12_000, window.startSample);
        assertEquals(564_000, window.sampleCount);
        // A late start already skipped 400 ms; the window never runs past the end of the tone.
        window = TxPcmReplacementWindow.at(samples, 48_000, 400L, 1_000L, 20_000L, 1_250L);
        assertEquals(650L, window.skipMillis);
        assertEquals(31_200, window.startSample);
        assertEquals(samples - 31_200, window.sampleCount);
        window = TxPcmReplacementWindow.at(samples, 48_000, 0L, 1_000L, 20_000L, 15_000L);
        assertEquals(samples, window.startSample);
        assertEquals(0, window.sampleCount);
    }

    private static void expectRefused(String raw, DigitalMode mode, String message) {
        try {
            TxAudioOffset.parse(raw, mode);
            fail("accepted " + raw);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }
}
