/*
 * Checks the phase machine that keying rests on, starting from DISCONNECTED. The legal routes
 * shown are DISCONNECTED to RX, RX to TX_RESERVED, TX_RESERVED to TX_ACTIVE, TX_ACTIVE to
 * RECOVERING and RECOVERING to RX. A refused transition throws IllegalStateException and leaves
 * the phase and reason as they were. Each entry into TX_ACTIVE from another phase gets a new
 * nonzero generation, while a repeated TX_ACTIVE keeps the old one. returnToRx only goes back to
 * RX from a reservation.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The radio's phase rules that keying rests on: a transmit goes RX, reservation, keyed, and back through recovery. */
public class RadioStateTest {
    @Test
    public void keyingPassesThroughAReservationAndEachKeyingIsStampedAnew() {
        // The state is bound to the transport thread of a session built with null.
        RadioState radio = new RadioState(new RadioSession(null).core.cache.transportThread);
        try {
            radio.transition(ConnectionState.TX_RESERVED, "not connected");
            fail("a disconnected radio was reserved");
        } catch (IllegalStateException expected) {
            // summary() is the phase name followed by the last accepted reason in parentheses.
            // Here the initial reason is still in place after the refusal.
            assertEquals("DISCONNECTED (startup)", radio.summary());
        }
        radio.transition(ConnectionState.RX, "initialized");
        try {
            radio.transition(ConnectionState.TX_ACTIVE, "skip the reservation");
            fail("RX keyed without a reservation");
        } catch (IllegalStateException expected) {
            assertEquals(ConnectionState.RX, radio.phase());
        }
        radio.transition(ConnectionState.TX_RESERVED, "slot");
        radio.transition(ConnectionState.TX_ACTIVE, "keyed");
        long first = radio.generation();
        assertNotEquals(0L, first);
        // A repeat of TX_ACTIVE is accepted and updates the reason to "still keyed", but the
        // generation stays the same.
        radio.transition(ConnectionState.TX_ACTIVE, "still keyed");
        assertEquals(first, radio.generation());
        try {
            radio.transition(ConnectionState.RX, "unkeyed without recovery");
            fail("TX_ACTIVE went straight to RX");
        } catch (IllegalStateException expected) {
            assertEquals("TX_ACTIVE (still keyed)", radio.summary());
        }
        radio.transition(ConnectionState.RECOVERING, "end of slot");
        radio.transition(ConnectionState.RX, "receive confirmed");
        radio.transition(ConnectionState.TX_RESERVED, "next slot");
        radio.transition(ConnectionState.TX_ACTIVE, "keyed again");
        // A new keying after recovery is stamped with a different generation from the first.
        assertNotEquals(first, radio.generation());
    }

    @Test
    public void onlyAReservationThatNeverKeyedReturnsToReceive() {
        List<String> released = new ArrayList<>();
        RadioState radio = new RadioState(new RadioSession(null).core.cache.transportThread);
        radio.transition(ConnectionState.RX, "initialized");
        radio.transition(ConnectionState.TX_RESERVED, "slot");
        radio.setKeyed(true);
        // From TX_RESERVED, returnToRx clears the keyed flag and goes to RX.
        radio.returnToRx(() -> released.add("lease"));
        assertEquals(ConnectionState.RX, radio.phase());
        assertFalse(radio.isKeyed());

        radio.transition(ConnectionState.TX_RESERVED, "slot");
        radio.transition(ConnectionState.TX_ACTIVE, "keyed");
        radio.setKeyed(true);
        // From TX_ACTIVE the phase and keyed flag stay as they are. The release callback still
        // runs, so both calls add to released.
        radio.returnToRx(() -> released.add("lease"));
        assertEquals(ConnectionState.TX_ACTIVE, radio.phase());
        assertTrue(radio.isKeyed());
        assertEquals(2, released.size());
    }
}
