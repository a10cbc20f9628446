/*
 * Tests the Xiegu G90 CAT path against SimulatedG90, a CivTransceiver that answers at CI-V address
 * 70h with no bus echo and starts on 7.074 MHz, USB, with split and compression on. NetworkGateway
 * either probes a UsbCatPort or opens a G90 on it directly, giving a RadioControl2. The tests then
 * check the frames written to the wire with sent() and the resulting radio state with value().
 * Together they cover identification and the 19,200-baud line coding, correcting the setup, tuning
 * and keying, the legacy frequency commands, and power setting with meter scaling.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import standins.CivTransceiver;

/** Keying a Xiegu G90 over CI-V, through the serial probe that finds it on a USB CAT port. */
public class XieguG90CatTest {
    /** A G90 on the far side of a CDC serial port (the stand-in CI-V radio at 70h, no bus echo). */
    static final class SimulatedG90 extends CivTransceiver {
        /**
         * Returned in the 1D 19 reply; the second test sets 0x00A4 so that the model check fails.
         */
        int modelId = 0x0090;
        /**
         * When set, every 25 command is answered with FA, so the radio has to fall back to 03 and
         * 05.
         */
        boolean legacyOnly;
        /**
         * Raw meter readings, returned as four BCD digits in the 15 replies.
         */
        int meterSwr = 48;
        int meterPower = 213;

        SimulatedG90() {
            super(0x70, false);
            echo = false;
            // Clears the base class's state before it is seeded with the G90 values below.
            state.clear();
            put(new int[] {0x25, 0x00}, 0x00, 0x40, 0x07, 0x07, 0x00);  // 7.074 MHz
            put(new int[] {0x26, 0x00}, 0x01, 0x00, 0x02);              // USB, data off, filter 2
            put(new int[] {0x1C, 0x00}, 0x00);                          // receive
            put(new int[] {0x1C, 0x01}, 0x00);                          // tuner bypassed
            put(new int[] {0x0F}, 0x01);                                // split on
            put(new int[] {0x16, 0x44}, 0x01);                          // compression on
            put(new int[] {0x14, 0x0A}, 0x01, 0x28);                    // power setting 128
        }

        @Override
        protected void answer(int[] body) {
            // A two-byte 1D request is the model query; the ID is returned as high byte, then low
            // byte, after 1D 19.
            if (body[0] == 0x1D && body.length == 2) {
                reply(0x1D, 0x19, modelId >> 8, modelId & 0xff);
            } else if (body[0] == 0x07) {
                reply(0xFB);
            } else if (body[0] == 0x25 && legacyOnly) {
                reply(0xFA);
            } else if (body[0] == 0x06) {
                put(new int[] {0x26, 0x00}, body[1], value(0x26, 0x00)[1], body[2]);
                reply(0xFB);
            } else if (body[0] == 0x15 && body.length == 2) {
                // 12 reads the SWR meter and 11 the power meter; any other meter reads 0.
                int meter = body[1] == 0x12 ? meterSwr : body[1] == 0x11 ? meterPower : 0;
                // Four BCD digits in two bytes; 213 becomes 02 13 (0 and 2 in the first byte, 1
                // and 3 in the second) and 48 becomes 00 48.
                reply(0x15, body[1], (meter / 100 / 10) << 4 | meter / 100 % 10, (meter % 100 / 10) << 4 | meter % 10);
            } else if (body[0] == 0x03 && body.length == 1) {
                // The legacy frequency commands read and write the same VFO as 25 00.
                int[] frequency = value(0x25, 0x00);
                reply(0x03, frequency[0], frequency[1], frequency[2], frequency[3], frequency[4]);
            } else if (body[0] == 0x05) {
                // 05 writes its frequency bytes into the 25 00 slot, so later reads see it through
                // either command.
                put(new int[] {0x25, 0x00}, Arrays.copyOfRange(body, 1, body.length));
                reply(0xFB);
            } else {
                // Any other command is stored or read back from the state table by the base class.
                setOrRead(body);
            }
        }

        /**
         * Builds the frame FE FE 70 E0 <body> FD and reports whether it appears anywhere in the
         * bytes written to the radio so far.
         */
        boolean sent(int... body) {
            byte[] frame = new byte[body.length + 5];
            frame[0] = (byte) 0xFE;
            frame[1] = (byte) 0xFE;
            frame[2] = 0x70;
            frame[3] = (byte) 0xE0;
            for (int i = 0; i < body.length; i++) frame[4 + i] = (byte) body[i];
            frame[body.length + 4] = (byte) 0xFD;
            byte[] all = wire.toByteArray();
            // A sliding comparison over the whole history, so a frame that was sent at any earlier
            // point still counts.
            for (int i = 0; i + frame.length <= all.length; i++) {
                if (Arrays.equals(Arrays.copyOfRange(all, i, i + frame.length), frame)) return true;
            }
            return false;
        }
    }

    @Test
    public void probeFindsTheG90ThenSetsItUpTunesAndKeysIt() throws IOException {
        SimulatedG90 rig = new SimulatedG90();
        UsbCatPort port = rig.port();

        // The serial probe tries the QRP Labs and Icom identities first (they time out here) and
        // ends with the G90's.
        RadioControl2 radio = new NetworkGateway(28).resolve(port);
        // The G90 talks at 19,200 baud: CDC line coding 00 4B 00 00, 1 stop bit, no parity, 8 bits.
        assertEquals(19_200, port.baudRate);
        byte[] coding = rig.lineCoding.toByteArray();
        // Only the last 7 bytes are compared, which is the most recent line coding, since the
        // probe tries other identities before the G90's.
        assertArrayEquals(new byte[] {0x00, 0x4B, 0x00, 0x00, 0, 0, 8},
                Arrays.copyOfRange(coding, coding.length - 7, coding.length));
        assertEquals(RigModel.G90, radio.getModel());

        RadioStatus2 before = radio.readState(false);
        assertEquals(7_074_000L, (long) before.frequency);
        // Split being on is reported as a failed verification, with the reason text checked below.
        assertFalse(before.hasNoError());
        assertEquals("split is enabled", before.verification.reason);

        // Applying the state that was read turns split and compression off and rewrites the mode
        // bytes, after which a fresh read reports no error.
        radio.applyExplicitState(before);
        assertEquals(0, rig.value(0x0F)[0]);
        assertEquals(0, rig.value(0x16, 0x44)[0]);
        assertArrayEquals(new int[] {0x01, 0x01, 0x01}, rig.value(0x26, 0x00));
        assertTrue(radio.readState(false).hasNoError());

        radio.setFrequency(14_074_000L);
        // The frequency is BCD with the low digits first: 00 gives 0 Hz, 40 gives 4 kHz, 07 gives
        // 70 kHz and 14 gives 14 MHz, so 14,074,000 Hz.
        assertTrue(rig.sent(0x25, 0x00, 0x00, 0x40, 0x07, 0x14, 0x00));
        assertArrayEquals(new int[] {0x00, 0x40, 0x07, 0x14, 0x00}, rig.value(0x25, 0x00));

        radio.startTx();
        // PTT goes on with 1C 00 01; verifyRxState then sends 1C 00 00 to put the radio back to
        // receive.
        assertTrue(rig.sent(0x1C, 0x00, 0x01));
        assertEquals(1, rig.value(0x1C, 0x00)[0]);
        radio.verifyRxState();
        assertTrue(rig.sent(0x1C, 0x00, 0x00));
        assertEquals(0, rig.value(0x1C, 0x00)[0]);
    }

    @Test
    public void probeRefusesAnotherModelAndFallsBackToLegacyFrequencyCommands() throws IOException {
        SimulatedG90 other = new SimulatedG90();
        other.modelId = 0x00A4;
        try {
            // Opens the radio directly, without the other probes; model 00A4 has to fail with an
            // IOException that carries the message below.
            NetworkGateway.openXieguG90(other.port());
            fail("a radio that is not a G90 was accepted");
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
            assertEquals("Xiegu model ID 00A4 is not a G90/G90S (expected 0090).", e.getMessage());
        }

        // Older firmware answers 25 00 with a rejection; frequencies then go through 03 and 05.
        SimulatedG90 legacy = new SimulatedG90();
        legacy.legacyOnly = true;
        RadioControl2 radio = NetworkGateway.openXieguG90(legacy.port());
        assertEquals(7_074_000L, (long) radio.readState(false).frequency);
        radio.setFrequency(21_074_000L);
        // 21.074 MHz goes out through 05 in the same BCD order, and the simulator stores it in the
        // 25 00 slot.
        assertTrue(legacy.sent(0x05, 0x00, 0x40, 0x07, 0x21, 0x00));
        assertArrayEquals(new int[] {0x00, 0x40, 0x07, 0x21, 0x00}, legacy.value(0x25, 0x00));
    }

    @Test
    public void powerIsSetInRangeAndConfirmedAndMetersAreScaled() throws IOException {
        SimulatedG90 rig = new SimulatedG90();
        // The G90 radio is wrapped in XieguG90Radio, which carries setPower.
        XieguG90Radio2 g90 = (XieguG90Radio2) NetworkGateway.openXieguG90(rig.port());
        XieguG90Radio port = new XieguG90Radio(g90);

        // setPower returns the value it set; 26 goes out as the BCD digits 00 26.
        assertEquals(26, port.setPower(26));
        assertTrue(rig.sent(0x14, 0x0A, 0x00, 0x26));
        try {
            // 256 throws before anything is sent, so 02 56 never appears on the wire.
            port.setPower(256);
            fail("a power setting above 255 was sent");
        } catch (IllegalArgumentException expected) {
            assertFalse(rig.sent(0x14, 0x0A, 0x02, 0x56));
        }

        // Power meter 213 is full scale of the 26/255 setting; SWR meter 48 is 1.5, 100 is 2.5.
        MeterReadings full = g90.readRadioSnapshot();
        // At a setting of 26 out of 255, power meter 213 reads 100 percent and a power of 26 × 20
        // / 255.
        assertEquals(100.0, full.powerPercent, 1e-9);
        assertEquals(26 * 20.0 / 255.0, full.power, 1e-9);
        assertEquals(1.5, full.swr, 1e-9);
        rig.meterSwr = 100;
        assertEquals(2.5, g90.readRadioSnapshot().swr, 1e-9);
        rig.meterSwr = 240;
        // SWR meter 240 reads as infinite.
        assertEquals(Double.POSITIVE_INFINITY, g90.readRadioSnapshot().swr, 0.0);
    }
}
