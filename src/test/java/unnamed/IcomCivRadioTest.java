package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Keying an IC-7100 over CI-V on a USB CAT port, through the identity probe that picks the driver
 * (BelletoUtils.openCivIdentity) and the shared CI-V radio it builds.
 */
public class IcomCivRadioTest {
    /** An IC-7100 behind a USB serial port: every frame is echoed on the bus, then answered. */
    static final class SimulatedIc7100 extends UsbDeviceConnection {
        final UsbEndpoint in = new UsbEndpoint(0x81, 2, 64, 0);
        final UsbEndpoint out = new UsbEndpoint(0x02, 2, 64, 0);
        final UsbInterface control = new UsbInterface(0, 0, "control", 2, 2, 1);
        final UsbInterface data = new UsbInterface(1, 0, "data", 10, 0, 0);
        final Map<String, int[]> state = new HashMap<>();
        final ArrayDeque<Byte> input = new ArrayDeque<>();
        int address = 0x88;
        int reportedId = 0x88;
        boolean rejectAll;
        boolean ignoreFrequency;
        /** Most bytes one bulk read returns, so frames arrive split across reads. */
        int readChunk = Integer.MAX_VALUE;
        /** Another rig on the bus answers too, before this one does. */
        boolean chatter;
        /** The rig hears nothing: only the bus echo comes back. */
        boolean silent;
        /** Releases of PTT (1C 00 00) that the rig acknowledges but does not carry out. */
        int stuckReleases;

        SimulatedIc7100() {
            super(null);
            put(new int[] {0x03}, 0x00, 0x00, 0x10, 0x07, 0x00);   // 7.100 MHz
            put(new int[] {0x04}, 0x00, 0x01);                     // LSB
            put(new int[] {0x1A, 0x06}, 0x00, 0x00);               // data mode off
            put(new int[] {0x0F}, 0x01);                           // split on
            put(new int[] {0x21, 0x01}, 0x00);
            put(new int[] {0x21, 0x02}, 0x00);
            put(new int[] {0x1C, 0x00}, 0x00);                     // receive
            put(new int[] {0x16, 0x46}, 0x01);                     // VOX on
            put(new int[] {0x1A, 0x05, 0x00, 0x91}, 0x00);         // DATA MOD: MIC
        }

        void put(int[] command, int... value) {
            state.put(Arrays.toString(command), value);
        }

        int[] value(int... command) {
            return state.get(Arrays.toString(command));
        }

        UsbCatPort port() {
            return new UsbCatPort(this, control, data, in, out, false);
        }

        @Override public int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length,
                                             int timeout) {
            return length;
        }

        @Override public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint == out) {
                byte[] frame = Arrays.copyOf(buffer, length);
                for (byte b : frame) input.add(b);
                answer(frame);
                return length;
            }
            int count = 0;
            while (count < length && count < readChunk && !input.isEmpty()) buffer[count++] = input.poll();
            return count;
        }

        private void answer(byte[] frame) {
            if (silent || (frame[2] & 0xff) != address || (frame[3] & 0xff) != 0xE0) return;
            if (chatter) {
                // An IC-7300 at 94 answers a frequency query of its own.
                for (int b : new int[] {0xFE, 0xFE, 0xE0, 0x94, 0x03, 0x00, 0x00, 0x07, 0x14, 0x00, 0xFD}) input.add((byte) b);
            }
            int[] body = new int[frame.length - 5];
            for (int i = 0; i < body.length; i++) body[i] = frame[4 + i] & 0xff;
            if (rejectAll) { reply(0xFA); return; }
            if (body[0] == 0x19) { reply(0x19, 0x00, reportedId); return; }
            if (body[0] == 0x07 && value(body) == null) { reply(0xFB); return; }
            if (body[0] == 0x05) {
                if (!ignoreFrequency) put(new int[] {0x03}, Arrays.copyOfRange(body, 1, body.length));
                reply(0xFB);
                return;
            }
            if (body.length == 3 && body[0] == 0x1C && body[1] == 0x00 && body[2] == 0x00 && stuckReleases > 0) {
                stuckReleases--;
                reply(0xFB);
                return;
            }
            if (body[0] == 0x06) { put(new int[] {0x04}, Arrays.copyOfRange(body, 1, body.length)); reply(0xFB); return; }
            for (int length = body.length; length >= 1; length--) {
                int[] command = Arrays.copyOf(body, length);
                int[] value = value(command);
                if (value == null) continue;
                if (length == body.length) {
                    int[] answer = Arrays.copyOf(command, length + value.length);
                    System.arraycopy(value, 0, answer, length, value.length);
                    reply(answer);
                } else {
                    put(command, Arrays.copyOfRange(body, length, body.length));
                    reply(0xFB);
                }
                return;
            }
            reply(0xFA);
        }

        private void reply(int... body) {
            input.add((byte) 0xFE);
            input.add((byte) 0xFE);
            input.add((byte) 0xE0);
            input.add((byte) address);
            for (int b : body) input.add((byte) b);
            input.add((byte) 0xFD);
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
