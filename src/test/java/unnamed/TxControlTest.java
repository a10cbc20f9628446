/*
 * Unit tests of TxCoordinator, run without Robolectric. The first test covers the inhibit:
 * markBusy sets an active status with a trimmed message, and tryClear clears it only when its flag
 * marks the request as the operator's. The second covers the single transmitter reservation:
 * reserve returns a ReleaseToken, and cancel frees the reservation only for the token that holds
 * it. The third covers the static sameNormalized comparison of messages. Setting closed makes both
 * tryClear and reserve fail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The activity's TX coordinator: the transmit inhibit and the one transmitter reservation. */
public class TxControlTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with a fresh,
     * unclosed coordinator.
     */
    private final TxCoordinator coordinator = new TxCoordinator();

    @Test
    public void aFailedWaveformInhibitsAutomaticTransmitUntilTheOperatorPicksAgain() {
        // Nothing is inhibited at first, so the auto-CQ cycle may start.
        assertTrue(coordinator.tryClear(false));
        // The surrounding spaces are trimmed from the stored message.
        coordinator.markBusy("  QSO waveform failed; operator retry required ");
        assertTrue(coordinator.status.active);
        assertEquals("QSO waveform failed; operator retry required", coordinator.status.message);
        assertTrue(coordinator.currentStatus().flag);
        // The auto-CQ cycle's own (untrusted) clear is refused; the operator's selection clears it.
        assertFalse(coordinator.tryClear(false));
        assertTrue(coordinator.status.active);
        assertTrue(coordinator.tryClear(true));
        assertFalse(coordinator.currentStatus().flag);
        assertEquals("", coordinator.status.message);
        assertTrue(coordinator.tryClear(false));

        coordinator.closed = true;
        // Once closed, even the operator's clear returns false.
        assertFalse(coordinator.tryClear(true));
    }

    @Test
    public void oneOwnerHoldsTheTransmitterAndOnlyItsOwnTokenReleasesIt() {
        long start = 1_700_000_010_000L;
        ReleaseToken cq = coordinator.reserve(Owner2.AUTO_CQ, start, start + 12_640L);
        assertTrue(coordinator.isBusy());
        assertEquals("Auto CQ", coordinator.currentReservationLabel());
        // The QSO window starts after the Auto CQ window ends, so the refusal comes from the
        // single reservation being held, not from an overlap.
        assertNull(coordinator.reserve(Owner2.QSO, start + 15_000L, start + 27_640L));
        // Reservations are half-open windows.
        assertTrue(coordinator.overlapsReservation(start + 12_639L, 0L));
        assertFalse(coordinator.overlapsReservation(start + 12_640L, 15_000L));
        assertFalse(coordinator.overlapsReservation(start - 5_000L, 5_000L));

        assertTrue(coordinator.cancel(cq));
        assertFalse(coordinator.isBusy());
        ReleaseToken qso = coordinator.reserve(Owner2.QSO, start + 15_000L, start + 27_640L);
        // The finished Auto CQ cycle's token cannot release the QSO's reservation.
        assertFalse(coordinator.cancel(cq));
        assertEquals("QSO", coordinator.currentReservationLabel());
        assertEquals(start + 27_640L, coordinator.currentReservationEnd());
        assertTrue(coordinator.cancel(qso));
        // With nothing reserved, the end reads -1 and the label reads "none".
        assertEquals(-1L, coordinator.currentReservationEnd());
        assertEquals("none", coordinator.currentReservationLabel());

        try {
            // A window whose start equals its end throws IllegalArgumentException, and nothing
            // stays reserved.
            coordinator.reserve(Owner2.QSO, start, start);
            fail("an empty reservation window was accepted");
        } catch (IllegalArgumentException expected) {
            assertFalse(coordinator.isBusy());
        }
        coordinator.closed = true;
        // A closed coordinator returns null instead of a token.
        assertNull(coordinator.reserve(Owner2.QSO, start, start + 1_000L));
    }

    @Test
    public void aRepeatedMessageIsRecognisedWhateverItsCaseAndSpacing() {
        // Case and runs of spaces are ignored, but different words still differ.
        assertTrue(TxCoordinator.sameNormalized(" k1abc  w9xyz EN52", "K1ABC W9XYZ en52 "));
        assertFalse(TxCoordinator.sameNormalized("K1ABC W9XYZ EN52", "K1ABC W9XYZ R-07"));
        // Blank strings and nulls never count as the same message, even when they are equal to
        // each other.
        assertFalse(TxCoordinator.sameNormalized("  ", ""));
        assertFalse(TxCoordinator.sameNormalized(null, null));
    }
}
