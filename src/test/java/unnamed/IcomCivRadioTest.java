package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import standins.CivTransceiver;

/**
 * Keying an IC-7100 over CI-V on a USB CAT port, through the identity probe that picks the driver
 * (BelletoUtils.openCivIdentity) and the shared CI-V radio it builds.
 */
public class IcomCivRadioTest {
    /** An IC-7100 (the stand-in CI-V radio at 88h) with the faults the tests give it. */
    static final class SimulatedIc7100 extends CivTransceiver {
        boolean rejectAll;
        boolean ignoreFrequency;
        /** Another rig on the bus answers too, before this one does. */
        boolean chatter;
        /** The rig hears nothing: only the bus echo comes back. */
        boolean silent;
        /** Releases of PTT (1C 00 00) that the rig acknowledges but does not carry out. */
        int stuckReleases;

        SimulatedIc7100() {
            super(0x88, true);
            put(new int[] {0x03}, 0x00, 0x00, 0x10, 0x07, 0x00);   // 7.100 MHz
            put(new int[] {0x04}, 0x00, 0x01);                     // LSB
            put(new int[] {0x0F}, 0x01);                           // split on
            put(new int[] {0x16, 0x46}, 0x01);                     // VOX on
            put(new int[] {0x1A, 0x05, 0x00, 0x91}, 0x00);         // DATA MOD: MIC
        }

        @Override
        protected void answer(int[] body) {
            if (silent) return;
            if (chatter) {
                // An IC-7300 at 94 answers a frequency query of its own.
                send(new byte[] {(byte) 0xFE, (byte) 0xFE, (byte) 0xE0, (byte) 0x94, 0x03, 0x00, 0x00, 0x07, 0x14, 0x00, (byte) 0xFD});
            }
            if (rejectAll) {
                reply(0xFA);
            } else if (body[0] == 0x05 && ignoreFrequency || Arrays.equals(body, new int[] {0x1C, 0x00, 0x00}) && stuckReleases-- > 0) {
                reply(0xFB);
            } else {
                super.answer(body);
            }
        }
    }

    @Test
    public void probesSetsUpTunesAndKeysTheRig() throws IOException {
        SimulatedIc7100 rig = new SimulatedIc7100();
        RadioControl2 radio = BelletoUtils.openCivIdentity(rig.port(), 0x88);
        assertTrue(radio instanceof Ic7100Radio);

        RadioStatus2 before = radio.detectModel();
        assertEquals(RigModel.IC7100, radio.getModel());
        assertEquals(7_100_000L, (long) before.frequency);
        assertEquals("split is enabled", before.verification.reason);

        String setup = radio.applyExplicitState(before);
        assertTrue(setup, setup.contains("USB-D FIL1, DATA MOD USB"));
        assertEquals(0, rig.value(0x0F)[0]);
        assertEquals(0, rig.value(0x16, 0x46)[0]);
        assertEquals("[1, 1]", Arrays.toString(rig.value(0x04)));           // USB, filter 1
        assertEquals(1, rig.value(0x1A, 0x06)[0]);
        assertEquals(3, rig.value(0x1A, 0x05, 0x00, 0x91)[0]);               // DATA MOD: USB

        assertEquals(RigModel.IC7100.label + " frequency confirmed at 14074000 Hz", radio.setFrequency(14_074_000L));
        assertEquals("[0, 64, 7, 20, 0]", Arrays.toString(rig.value(0x03))); // 14.074 MHz in BCD

        radio.startTx();
        assertEquals(1, rig.value(0x1C, 0x00)[0]);
        assertTrue(radio.verifyRxState().endsWith("RX state verified"));
        assertEquals(0, rig.value(0x1C, 0x00)[0]);
    }

    @Test
    public void refusesUnknownRigsRejectedCommandsAndUnconfirmedSettings() throws IOException {
        SimulatedIc7100 unknown = new SimulatedIc7100();
        unknown.reportedId = 0x12;
        try {
            BelletoUtils.openCivIdentity(unknown.port(), 0x88);
            fail("an unlisted transceiver was opened");
        } catch (Exception expected) {
            assertTrue(expected instanceof IOException);
            assertTrue(expected.getMessage(), expected.getMessage().contains("identity 12 is not supported"));
        }

        SimulatedIc7100 rejecting = new SimulatedIc7100();
        RadioControl2 radio = BelletoUtils.openCivIdentity(rejecting.port(), 0x88);
        rejecting.rejectAll = true;
        try {
            radio.startTx();
            fail("a NAK was taken as a key-up");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("rejected command"));
        }

        SimulatedIc7100 stuck = new SimulatedIc7100();
        stuck.ignoreFrequency = true;
        try {
            BelletoUtils.openCivIdentity(stuck.port(), 0x88).setFrequency(14_074_000L);
            fail("a frequency the rig did not take was confirmed");
        } catch (Exception expected) {
            assertTrue(expected instanceof IOException);
            assertTrue(expected.getMessage(), expected.getMessage().contains("requested 14074000 Hz, received 7100000 Hz"));
        }
    }

    @Test
    public void aReleaseThatDoesNotTakeIsRetriedOnceThenReported() throws IOException {
        SimulatedIc7100 rig = new SimulatedIc7100();
        RadioControl2 radio = BelletoUtils.openCivIdentity(rig.port(), 0x88);
        radio.startTx();
        rig.stuckReleases = 1;
        assertTrue(radio.verifyRxState().endsWith("RX state verified after fixed release retry"));
        assertEquals(0, rig.value(0x1C, 0x00)[0]);

        radio.startTx();
        rig.stuckReleases = 2;
        try {
            radio.verifyRxState();
            fail("a rig left keyed was reported in receive");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("did not confirm RX after 2 fixed CI-V PTT release attempts"));
            // The first attempt's failure is the cause, the second's is suppressed on it.
            assertTrue(expected.getCause().getMessage(), expected.getCause().getMessage().contains("did not confirm receive"));
            assertEquals(1, expected.getCause().getSuppressed().length);
        }
        assertEquals(1, rig.value(0x1C, 0x00)[0]);
    }

    @Test
    public void repliesAreFoundAcrossSplitReadsAmongOtherStationsFramesAndSilenceTimesOut() throws IOException {
        SimulatedIc7100 rig = new SimulatedIc7100();
        rig.readChunk = 3;
        rig.chatter = true;
        RadioControl2 radio = BelletoUtils.openCivIdentity(rig.port(), 0x88);
        assertTrue(radio instanceof Ic7100Radio);
        assertEquals(7_100_000L, (long) radio.detectModel().frequency);
        radio.setFrequency(10_136_000L);
        assertEquals("[0, 96, 19, 16, 0]", Arrays.toString(rig.value(0x03))); // 10.136 MHz in BCD

        rig.silent = true;
        long began = System.currentTimeMillis();
        try {
            radio.setFrequency(14_074_000L);
            fail("a silent rig confirmed a frequency");
        } catch (Exception expected) {
            assertTrue(expected instanceof IOException);
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("CI-V response timed out for 05 00 40 07 14 00"));
        }
        assertTrue(System.currentTimeMillis() - began >= 900L);
    }

    /** An IC-9700 whose rig state fails the check before key-up is refused, and stays in receive. */
    @Test
    public void anIc9700WhoseStateFailsTheTransmitCheckIsNotKeyed() throws IOException {
        SimulatedIc7100 rig = new SimulatedIc7100();
        rig.address = 0xA2;
        rig.reportedId = 0xA2;
        rig.put(new int[] {0x07, 0xD2}, 0x00);                 // MAIN receiver selected
        rig.put(new int[] {0x16, 0x5A}, 0x00);                 // satellite mode off
        rig.put(new int[] {0x1A, 0x05, 0x01, 0x05}, 0x00);     // USB output: AF
        rig.put(new int[] {0x1A, 0x05, 0x01, 0x16}, 0x03);     // DATA MOD: USB
        RadioControl2 radio = BelletoUtils.openCivIdentity(rig.port(), 0xA2);
        assertTrue(radio instanceof Ic9700Radio);
        try {
            radio.startTx();
            fail("an IC-9700 with split on was keyed");
        } catch (IOException expected) {
            assertEquals("IC-9700 MAIN transmit blocked: split is enabled", expected.getMessage());
        }
        assertEquals(0, rig.value(0x1C, 0x00)[0]);
    }
}
