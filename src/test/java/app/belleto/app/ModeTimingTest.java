package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The slot rules that receive and transmit rest on: which slot is decoded, which one a transmission takes. */
public class ModeTimingTest {
    private static final long EVEN = 1_700_000_010_000L; // an even FT8 slot: index 113,333,334
    private static final long ODD = EVEN + 15_000L;

    @Test
    public void aTransmissionTakesTheCurrentSlotOnlyWhileItsStartIsStillUseful() {
        // FT8 may start up to 2.5 s into its slot (waveform at 0.5 s, 2 s skip); the lead comes off that.
        assertEquals(EVEN, ModeTiming.transmitSlotBoundary(DigitalMode.FT8, SlotParity.EVEN, EVEN + 2_000L, 500L));
        assertEquals(EVEN + 30_000L,
                ModeTiming.transmitSlotBoundary(DigitalMode.FT8, SlotParity.EVEN, EVEN + 2_001L, 500L));
        assertEquals(ODD, ModeTiming.transmitSlotBoundary(DigitalMode.FT8, SlotParity.ODD, EVEN + 100L, 0L));
        // FT4 slots are 7.5 s and a late start is useful for 1.3 s.
        assertEquals(EVEN + 15_000L,
                ModeTiming.transmitSlotBoundary(DigitalMode.FT4, SlotParity.EVEN, EVEN + 1_301L, 0L));

        // A prepared start of the right parity is kept while it is still useful, else moved on.
        assertEquals(ODD, ModeTiming.refreshPreparedTransmitBoundary(DigitalMode.FT8, SlotParity.ODD, ODD,
                ODD + 1_000L, 500L));
        assertEquals(ODD + 30_000L, ModeTiming.refreshPreparedTransmitBoundary(DigitalMode.FT8, SlotParity.ODD, ODD,
                ODD + 3_000L, 500L));
        // Nothing prepared (-1), or a start of the other parity: chosen afresh.
        assertEquals(ODD, ModeTiming.refreshPreparedTransmitBoundary(DigitalMode.FT8, SlotParity.ODD, -1L,
                EVEN + 14_000L, 0L));
        assertEquals(EVEN + 30_000L, ModeTiming.refreshPreparedTransmitBoundary(DigitalMode.FT8, SlotParity.EVEN,
                ODD, ODD + 1_000L, 0L));
    }

    @Test
    public void theReceiveSlotAndTheAnswerDeadlineFollowTheDecodeDecisionPoint() {
        assertEquals(EVEN, ModeTiming.receiveSlotBoundary(DigitalMode.FT8, EVEN + 13_500L));
        assertEquals(ODD, ModeTiming.receiveSlotBoundary(DigitalMode.FT8, EVEN + 13_501L));

        // An answer must key PTT by the next slot's waveform start less the PTT lead.
        assertEquals(ODD + 300L, ModeTiming.nextResponsePttDeadline(DigitalMode.FT8, EVEN, 200L));
        assertEquals(ODD + 300L - (EVEN + 13_500L), ModeTiming.responseDecodeBudgetMillis(DigitalMode.FT8, 200L));
        // A targeted fallback needs 900 ms (FT8) before that deadline.
        assertTrue(ModeTiming.canRunTargetedFallback(DigitalMode.FT8, EVEN, ODD - 600L, 200L));
        assertFalse(ModeTiming.canRunTargetedFallback(DigitalMode.FT8, EVEN, ODD - 599L, 200L));
    }

    @Test
    public void slotsBeforeTheEpochKeepTheirBoundaryAndParity() {
        assertEquals(-15_000L, ModeTiming.currentSlotBoundary(DigitalMode.FT8, -1L));
        assertEquals(SlotParity.ODD, ModeTiming.slotParityAt(-1L, DigitalMode.FT8));
        assertEquals(SlotParity.EVEN, ModeTiming.slotParityAt(-15_001L, DigitalMode.FT8));
        assertEquals(0L, ModeTiming.nextSlotBoundary(DigitalMode.FT8, SlotParity.EVEN, -1L));
    }
}
