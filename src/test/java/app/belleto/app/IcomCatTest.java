package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Keying an IC-705 over CI-V, through the driver that the registry gives for the model. */
public class IcomCatTest {
    /** A CI-V bus with one rig on it: every frame is echoed, then the rig answers frames sent to it. */
    static final class SimulatedRig implements RadioControlTransport {
        final int address;
        final int reportedId;
        final Map<String, int[]> state = new HashMap<>();
        final ArrayDeque<Byte> input = new ArrayDeque<>();
        boolean rejectAll;

        SimulatedRig(int address, int reportedId) {
            this.address = address;
            this.reportedId = reportedId;
            put(new int[] {0x03}, 0x00, 0x00, 0x10, 0x07, 0x00); // 7.100 MHz
            put(new int[] {0x04}, 0x00, 0x01);                   // LSB
            put(new int[] {0x1A, 0x06}, 0x00, 0x00);
            put(new int[] {0x0F}, 0x01);                         // split on
            put(new int[] {0x21, 0x01}, 0x00);
            put(new int[] {0x21, 0x02}, 0x00);
            put(new int[] {0x1C, 0x00}, 0x00);
            put(new int[] {0x16, 0x46}, 0x01);                   // VOX on
            put(new int[] {0x1A, 0x05, 0x01, 0x19}, 0x00);       // DATA MOD: MIC
            put(new int[] {0x15, 0x11}, 0x01, 0x43);             // Po 143 -> 50 %
            put(new int[] {0x15, 0x12}, 0x00, 0x48);             // SWR 48 -> 1.5
        }

        void put(int[] command, int... value) {
            state.put(Arrays.toString(command), value);
        }

        @Override public void write(byte[] frame) {
            for (byte b : frame) input.add(b);
            if ((frame[2] & 0xff) != address || (frame[3] & 0xff) != IcomCivSession.CONTROLLER_ADDRESS) return;
            int[] body = new int[frame.length - 5];
            for (int i = 0; i < body.length; i++) body[i] = frame[4 + i] & 0xff;
            if (rejectAll) { reply(0xFA); return; }
            if (body[0] == 0x19) { reply(0x19, 0x00, reportedId); return; }
            if (body[0] == 0x07) { reply(0xFB); return; }
            if (body[0] == 0x05) { put(new int[] {0x03}, Arrays.copyOfRange(body, 1, body.length)); reply(0xFB); return; }
            if (body[0] == 0x06) { put(new int[] {0x04}, Arrays.copyOfRange(body, 1, body.length)); reply(0xFB); return; }
            for (int length = body.length; length >= 1; length--) {
                int[] command = Arrays.copyOf(body, length);
                int[] value = state.get(Arrays.toString(command));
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
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0xFE); frame.write(0xFE);
            frame.write(IcomCivSession.CONTROLLER_ADDRESS); frame.write(address);
            for (int b : body) frame.write(b);
            frame.write(0xFD);
            for (byte b : frame.toByteArray()) input.add(b);
        }

        @Override public int read(byte[] buffer, int timeoutMs) {
            int count = 0;
            while (count < buffer.length && !input.isEmpty()) buffer[count++] = input.poll();
            return count;
        }

        @Override public void close() {
        }

        int value(int... command) {
            return state.get(Arrays.toString(command))[0];
        }
    }

    private static RadioController ic705(SimulatedRig rig) throws IOException {
        return RadioControllerRegistry.descriptorForModel(RadioModel.IC705).createController(rig);
    }

    @Test
    public void setsUpTunesAndKeysTheRig() throws IOException {
        SimulatedRig rig = new SimulatedRig(Ic705RadioController.CIV_ADDRESS, Ic705RadioController.CIV_ADDRESS);
        RadioController radio = ic705(rig);

        RadioStatus before = radio.readIdentityAndStatus();
        assertEquals(7_100_000L, (long) before.frequencyHz);
        assertFalse(before.isOperationallyConfigured());
        assertEquals("split is enabled", before.operationalProblem());

        radio.initialize(before);
        assertEquals(0, rig.value(0x0F));
        assertEquals(0, rig.value(0x16, 0x46));
        assertEquals(0x01, rig.value(0x04));
        assertEquals(0x01, rig.value(0x1A, 0x06));
        assertEquals(0x01, rig.value(0x1A, 0x05, 0x01, 0x19));

        radio.setFrequency(14_074_000L);
        assertEquals("[0, 64, 7, 20, 0]", Arrays.toString(rig.state.get("[3]")));
        assertTrue(radio.readOperatingStatus(false).isOperationallyConfigured());
        assertEquals(14_074_000L, (long) radio.readOperatingStatus(false).frequencyHz);

        radio.beginTransmit();
        assertEquals(1, rig.value(0x1C, 0x00));
        RadioTxTelemetry telemetry = radio.readTransmitTelemetry();
        assertEquals(Boolean.TRUE, telemetry.transmitting);
        assertEquals(50d, telemetry.powerPercent, 1e-9);
        assertEquals(1.5d, telemetry.swr, 1e-9);
        radio.endTransmit();
        assertEquals(0, rig.value(0x1C, 0x00));
    }

    @Test
    public void refusesARigThatRejectsOrNamesAnotherAddress() {
        SimulatedRig other = new SimulatedRig(Ic705RadioController.CIV_ADDRESS, 0x94);
        try {
            ic705(other).readIdentityAndStatus();
            fail("a foreign transceiver ID was accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("ID 94 is not valid"));
        }

        SimulatedRig rejecting = new SimulatedRig(Ic705RadioController.CIV_ADDRESS, Ic705RadioController.CIV_ADDRESS);
        rejecting.rejectAll = true;
        try {
            ic705(rejecting).setFrequency(14_074_000L);
            fail("a NAK was taken as success");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("rejected the command"));
        }
    }

    @Test
    public void meterScalesAndBcdFollowTheirRules() throws IOException {
        assertEquals(50d, IcomUsbDataRadioController.powerPercentFromMeter(143), 1e-9);
        assertEquals(100d, IcomUsbDataRadioController.powerPercentFromMeter(400), 1e-9);
        assertEquals(3d, IcomUsbDataRadioController.swrFromMeter(120), 1e-9);
        assertEquals(128, IcomCivSession.decodeBcd(new byte[] {0x01, 0x28}, 0, 2));
        try {
            IcomCivSession.decodeFrequency(new byte[] {0x0A, 0, 0, 0, 0}, 0);
            fail("a nibble above 9 was decoded");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("BCD"));
        }
    }
}
