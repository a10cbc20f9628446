package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A hunter QSO driven by decoder rows, as the receive loop hands them to the controller. */
public class QsoControllerTest {
    private static final long SLOT = 1_700_000_010_000L;

    private static DecodeWindow rx(long captureStart, String message) {
        return FtxDecoderParser.parse("BP -07 0.2 1234 ~ " + message, DigitalMode.FT8, captureStart);
    }

    private static QsoController hunterOf(String cq) {
        StationRecord station = new StationRecord("K1ABC");
        station.updateFrom(rx(SLOT, cq).spots.get(0));
        QsoController controller = new QsoController();
        controller.configureStation("w9xyz", "en52");
        controller.startFreshFromStation(station);
        return controller;
    }

    @Test
    public void hunterAnswersACqAndCompletesTheExchange() {
        QsoController controller = hunterOf("CQ K1ABC FN31");
        assertEquals("K1ABC W9XYZ EN52", controller.nextMessage(3));
        controller.markTransmitted("K1ABC W9XYZ EN52");
        assertEquals(QsoPhase.AWAITING_REPORT, controller.phase());

        assertTrue(controller.observe(rx(SLOT + 30_000, "W9XYZ K1ABC -12")));
        assertEquals("-12", controller.remoteReport());
        assertEquals("K1ABC W9XYZ R-07", controller.nextMessage(3));
        controller.markTransmitted("K1ABC W9XYZ R-07");

        assertTrue(controller.observe(rx(SLOT + 60_000, "W9XYZ K1ABC RR73")));
        assertTrue(controller.receivedRr73());
        assertEquals("K1ABC W9XYZ 73", controller.nextMessage(3));
        controller.markTransmitted("K1ABC W9XYZ 73");
        assertEquals(QsoPhase.COMPLETE, controller.phase());
    }

    @Test
    public void decodesForOthersAndSecondStepsInOneWindowAreNotActedOn() {
        QsoController controller = hunterOf("CQ K1ABC FN31");
        controller.markTransmitted(controller.nextMessage(3));
        assertFalse(controller.observe(rx(SLOT + 30_000, "N0CALL K1ABC -03")));
        assertEquals(QsoPhase.AWAITING_REPORT, controller.phase());

        DecodeWindow both = FtxDecoderParser.parse("BP -07 0.2 1234 ~ W9XYZ K1ABC -12\n"
                + "BP -07 0.3 1240 ~ W9XYZ K1ABC RR73", DigitalMode.FT8, SLOT + 30_000);
        assertTrue(controller.observe(both));
        assertEquals(QsoPhase.READY_TO_SEND_R_REPORT, controller.phase());
    }

    @Test
    public void unansweredCallIsSentAsOftenAsTheRetryLimitAllows() {
        QsoController controller = hunterOf("CQ K1ABC FN31");
        String call = controller.nextMessage(2);
        controller.markTransmitted(call);
        assertEquals(call, controller.nextMessage(2));
        controller.markTransmitted(call);
        assertTrue(controller.retryExhausted(2));
        assertEquals("", controller.nextMessage(2));
    }

    @Test
    public void activatorAnswersACallerAndRefusesAStationInAnotherMode() {
        StationRecord caller = new StationRecord("W9XYZ");
        caller.updateFrom(rx(SLOT, "K1ABC W9XYZ EN52").spots.get(0));
        QsoController controller = new QsoController();
        controller.configureStation("K1ABC", "FN31");
        assertFalse(controller.tryStartActivatorFromStation(caller, DigitalMode.FT4));
        assertTrue(controller.tryStartActivatorFromStation(caller, DigitalMode.FT8));
        assertEquals("W9XYZ K1ABC -07", controller.nextMessage(3));
        controller.markTransmitted("W9XYZ K1ABC -07");
        assertEquals(QsoPhase.AWAITING_R_REPORT, controller.phase());

        assertTrue(controller.observe(rx(SLOT + 30_000, "K1ABC W9XYZ R-15")));
        assertEquals("W9XYZ K1ABC RR73", controller.nextMessage(3));
        controller.markTransmitted("W9XYZ K1ABC RR73");
        assertEquals(QsoPhase.COMPLETE, controller.phase());
    }
}
