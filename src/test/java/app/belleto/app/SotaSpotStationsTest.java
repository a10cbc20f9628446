package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** SOTA activations followed on the band: spotted summits attached to the stations being decoded. */
public class SotaSpotStationsTest {
    private static final long NOW = System.currentTimeMillis();

    private static SotaSpot spot(String activator, String frequency, String mode, String comments, long at) {
        return new SotaSpot(activator, "N1SPT", frequency, mode, "W1", "HA-001", "Mount Washington", comments, at);
    }

    @Test
    public void aSpottedActivatorHeardOnTheBandShowsItsSummit() {
        StationBook book = new StationBook();
        book.update(FtxDecoderParser.parse("BP -07 0.2 1234 ~ CQ SOTA K1ABC FN44\n"
                + "BP -12 0.1 1800 ~ CQ N2DEF FN20", DigitalMode.FT8, NOW - 15_000L), "W9XYZ", false);
        // Before any spot, a CQ SOTA alone marks the station as a likely activator.
        assertEquals(1, book.sotaStatus("K1ABC", NOW));
        assertEquals("CQ SOTA", book.sotaSummary("K1ABC", NOW));
        assertEquals(0, book.sotaStatus("N2DEF", NOW));

        // The spot names the portable form of the call; the decode carries the base call.
        book.setActiveSotaSpots(Arrays.asList(
                spot("VE2/K1ABC/P", "14.074", "FT8", "", NOW - 20 * 60_000L),
                spot("VE2/K1ABC/P", "14074", "DATA", "", NOW - 5 * 60_000L),
                spot("N2DEF", "14.074", "FT8", "QRT thanks all", NOW - 60_000L)), NOW);
        assertEquals(2, book.sotaStatus("K1ABC", NOW));
        assertEquals("W1/HA-001", book.sotaReference("K1ABC", NOW));
        // Spot text is kept upper case, as the decodes are.
        assertEquals("W1/HA-001 MOUNT WASHINGTON / 14074 DATA", book.sotaSummary("K1ABC", NOW));
        assertEquals("", book.sotaReference("N2DEF", NOW));

        // Half an hour after the spot it no longer counts.
        assertEquals("", book.sotaReference("K1ABC", NOW + 26 * 60_000L));
    }

    @Test
    public void spotsMatchTheBandAndModeBeingOperated() {
        RadioBand twenty = RadioBand.fromFrequency(14_074_000L);
        assertTrue(spot("K1ABC", "14.074", "FT8", "", NOW).matches(twenty, DigitalMode.FT8));
        assertFalse(spot("K1ABC", "14.074", "FT8", "", NOW).matches(twenty, DigitalMode.FT4));
        assertTrue(spot("K1ABC", "14,080", "SSB", "FT4 now", NOW).matches(twenty, DigitalMode.FT4));
        // A generic data spot counts only near the mode's dial frequency.
        assertTrue(spot("K1ABC", "14076000", "DATA", "", NOW).matches(twenty, DigitalMode.FT8));
        assertFalse(spot("K1ABC", "14.090", "DATA", "", NOW).matches(twenty, DigitalMode.FT8));
        assertFalse(spot("K1ABC", "14.074", "SSB", "", NOW).matches(twenty, DigitalMode.FT8));
        assertFalse(spot("K1ABC", "7.074", "FT8", "", NOW).matches(twenty, DigitalMode.FT8));
    }
}
