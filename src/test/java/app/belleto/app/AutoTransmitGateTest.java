package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The gate an automatic QSO transmission passes: target, foreground, operator hold and SWR protection. */
public class AutoTransmitGateTest {
    private final StationBook stations = new StationBook();
    private final QsoWorkflowCoordinator workflow = new QsoWorkflowCoordinator(new QsoController(), new QsoStationLedger(stations));
    private final QsoAutomationController automation = new QsoAutomationController(stations, workflow);
    private final TransmitOrchestrator transmit = new TransmitOrchestrator();
    private final TransmitSafetyController protection = new TransmitSafetyController();

    private boolean mayTransmit() {
        return automation.canAutomaticallyTransmit(true, transmit, protection.snapshot(), true);
    }

    private void huntFirstCq() {
        long slot = System.currentTimeMillis() - 15_000L;
        stations.update(FtxDecoderParser.parse("BP -07 0.2 1234 ~ CQ K1ABC FN31", DigitalMode.FT8, slot), "W9XYZ", true);
        workflow.configureStation("W9XYZ", "EN52");
        QsoTarget target = automation.nextTarget(OperatingMode.HUNTER);
        assertEquals("K1ABC", target.callsign);
        workflow.startFreshFromTarget(target);
    }

    @Test
    public void aHuntedCqMayBeAnsweredAutomaticallyOnlyInTheForegroundWithARadio() {
        assertFalse("nothing to answer yet", mayTransmit());
        huntFirstCq();
        assertTrue(mayTransmit());
        assertFalse(automation.canAutomaticallyTransmit(false, transmit, protection.snapshot(), true));
        assertFalse(automation.canAutomaticallyTransmit(true, transmit, protection.snapshot(), false));
        assertFalse(automation.canAutomaticallyTransmit(true, null, protection.snapshot(), true));
    }

    @Test
    public void aProtectionTripOrOperatorHoldBlocksUntilClearedInOrder() {
        huntFirstCq();
        protection.trip("SWR 3.10 exceeded 2.5");
        assertFalse(mayTransmit());
        // A trip cannot be cleared before the operator acknowledges it.
        assertEquals(TransmitSafetyController.State.TRIPPED, protection.clearAfterValidation().state);
        assertEquals("SWR 3.10 exceeded 2.5", protection.snapshot().reason);
        protection.acknowledge();
        assertFalse(mayTransmit());
        protection.beginRevalidation();
        assertFalse(mayTransmit());
        // A new trip while revalidating starts over.
        protection.trip(null);
        assertEquals("Transmit protection activated", protection.snapshot().reason);
        protection.beginRevalidation();
        assertEquals(TransmitSafetyController.State.TRIPPED, protection.snapshot().state);
        protection.acknowledge();
        protection.clearAfterValidation();
        assertTrue(mayTransmit());

        transmit.hold("operator stopped TX");
        assertFalse(mayTransmit());
        assertFalse(transmit.authorize(false, "auto sequence"));
        assertFalse(mayTransmit());
        assertTrue(transmit.authorize(true, "Enable TX"));
        assertTrue(mayTransmit());
    }

    @Test
    public void anAutoCqReservationOrAKeyedTransmitterKeepsTheQsoOffTheAir() {
        huntFirstCq();
        long slot = 1_700_000_010_000L;
        TxReservation.Lease cq = transmit.reserve(TxReservation.Source.AUTO_CQ, slot, slot + 12_640L);
        assertFalse(mayTransmit());
        assertTrue(transmit.interactionLocked());
        assertEquals("Auto CQ", transmit.reservationOwnerLabel());
        // Only one owner at a time; windows are half-open.
        assertNull(transmit.reserve(TxReservation.Source.QSO, slot + 15_000L, slot + 27_640L));
        assertTrue(transmit.reservationOverlaps(slot + 12_000L, 1_000L));
        assertFalse(transmit.reservationOverlaps(slot + 12_640L, 15_000L));
        assertFalse(transmit.reservationOverlaps(slot - 1_000L, 1_000L));

        // A lease that was force-cleared cannot release its successor's reservation.
        transmit.forceClearReservation();
        TxReservation.Lease qso = transmit.reserve(TxReservation.Source.QSO, slot + 15_000L, slot + 27_640L);
        assertFalse(transmit.release(cq));
        assertTrue(transmit.owns(qso));
        assertTrue(transmit.release(qso));
        assertTrue(mayTransmit());

        transmit.markTransmitActive();
        assertFalse(mayTransmit());
        transmit.markTransmitIdle();
        assertTrue(mayTransmit());
    }
}
