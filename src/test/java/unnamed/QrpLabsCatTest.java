package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

import standins.SerialRadio;

/** Keying a QMX and a QDX over their ASCII CAT, through the serial probe that the radio session runs on a USB CAT port. */
public class QrpLabsCatTest {
    /** A QRP Labs rig behind a CDC serial port (the stand-in serial radio): set commands change its state, queries are answered. */
    static final class SimulatedRig extends SerialRadio {
        /**
         * Current value for each command. A query with no argument is answered from here, and a
         * set frame stores its argument here.
         */
        final Map<String, String> values = new HashMap<>();
        /**
         * Every ASCII frame the driver wrote, in order, so tests can check what was sent and how a
         * sequence ended.
         */
        final StringBuilder written = new StringBuilder();
        /**
         * Kept apart from values because FA replies and IF replies format the frequency as 11
         * zero-padded digits.
         */
        long frequencyHz = 7_074_000L;
        boolean transmitting;
        /**
         * When set, a TX frame leaves transmitting false, so any later TQ or IF reply reports
         * receive.
         */
        boolean refuseTransmit;
        /**
         * When set, Q9 set frames are ignored and the stored Q9 value stays as it was.
         */
        boolean iqLocked;

        /**
         * Arguments alternate command and value. An odd count would throw
         * ArrayIndexOutOfBoundsException at pairs[i + 1].
         */
        SimulatedRig(String... pairs) {
            super(false);
            for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        }

        @Override
        protected void receive(byte[] bytes) {
            String text = new String(bytes, StandardCharsets.US_ASCII);
            written.append(text);
            // One write may hold several frames. Splitting on ";" yields each of them, and the
            // trailing empty piece is skipped by the length check below.
            for (String frame : text.split(";")) {
                if (frame.length() < 2) continue;
                String command = frame.substring(0, 2);
                String argument = frame.substring(2);
                // Order matters here. FA with an empty argument is a query before the FA set
                // branch can parse it. A query for a command missing from values gets no reply at
                // all. IF pads 7074000 Hz as 00007074000 and places the RT, transmit flag, MD, FR
                // and SP values at fixed offsets.
                if (command.equals("TX")) transmitting = !refuseTransmit;
                else if (command.equals("RX")) transmitting = false;
                else if (command.equals("IF")) reply(String.format(Locale.US, "IF%011d     +0000%s0000%d%s%s0%s0000",
                        frequencyHz, values.get("RT"), transmitting ? 1 : 0, values.get("MD"), values.get("FR"),
                        values.get("SP")));
                else if (command.equals("TQ")) reply("TQ" + (transmitting ? 1 : 0));
                else if (command.equals("FA") && argument.isEmpty()) reply(String.format(Locale.US, "FA%011d", frequencyHz));
                else if (command.equals("FA")) frequencyHz = Long.parseLong(argument);
                else if (argument.isEmpty() && values.containsKey(command)) reply(command + values.get(command));
                else if (!argument.isEmpty() && !(iqLocked && command.equals("Q9"))) values.put(command, argument);
            }
        }

        private void reply(String frame) {
            send((frame + ";").getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static RadioControl2 probe(SimulatedRig rig) {
        // The driver is chosen from what the rig answers rather than from a preselected model.
        return RigAudioProfiles.unknownProfile.factory.resolve(rig.port());
    }

    private static SimulatedRig qmx() {
        // Initial QMX state. MD 3, Q3 1 and SS 1 are the values the setup test expects to see
        // rewritten. PC 52 and SW 130 come back as 5.2 W power and 1.3 SWR, and SR 0 leaves the
        // SWR lock off.
        return new SimulatedRig("VN", "1_04_004", "OM", "QC", "MD", "3", "FR", "0", "SP", "1", "RT", "0",
                "FW", "3200", "Q1", "0", "Q3", "1", "Q4", "20", "Q5", "20", "SS", "1", "QB", "0", "QC", "5",
                "SM", "10", "SA", "0", "RG", "50", "LC", "0", "PC", "52", "SW", "130", "SR", "0");
    }

    @Test
    public void probeFindsTheQmxThenSetsItUpTunesAndKeysIt() throws IOException {
        SimulatedRig rig = qmx();
        RadioControl2 radio = probe(rig);
        assertEquals(RigModel.QMX, radio.getModel());

        RadioStatus2 before = radio.detectModel();
        assertEquals("split is enabled", before.verification.reason);
        // Writes the settings that detectModel flagged. The following readState(false) then
        // reports no error.
        radio.applyExplicitState(before);
        RadioStatus2 after = radio.readState(false);
        assertTrue(after.verification.reason, after.hasNoError());
        assertEquals("6", rig.values.get("MD"));
        assertEquals("0", rig.values.get("Q3"));
        assertEquals("0", rig.values.get("SS"));

        // The frequency goes out zero-padded to 11 digits, and the rig applies it through the FA
        // set branch.
        radio.setFrequency(14_074_000L);
        assertTrue(rig.written.toString().contains("FA00014074000;"));
        assertEquals(14_074_000L, rig.frequencyHz);

        radio.startTx();
        assertTrue(rig.transmitting);
        // The cast reaches readRadioSnapshot, which is not part of RadioControl2 as used here.
        MeterReadings meters = ((QmxRadio) radio).readRadioSnapshot();
        assertEquals(5.2d, meters.power, 1e-9);
        assertEquals(1.3d, meters.swr, 1e-9);
        // verifyRxState unkeys the rig, as the assertion that transmitting is false shows.
        assertEquals("QMX RX state verified", radio.verifyRxState());
        assertFalse(rig.transmitting);
    }

    @Test
    public void aQmxThatIsSwrLockedOrDoesNotKeyIsNotReportedAsTransmitting() {
        SimulatedRig locked = qmx();
        // SR 1 trips the SWR lock. startTx throws before any TX frame is written, as the check on
        // written shows.
        locked.values.put("SR", "1");
        try {
            probe(locked).startTx();
            fail("TX was reported with the SWR protection tripped");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("SWR protection is locked"));
        }
        assertFalse(locked.written.toString().contains("TX;"));

        SimulatedRig deaf = qmx();
        // TX is sent but the rig stays in receive. The driver then unkeys and writes RX then SS0,
        // in that order, before throwing.
        deaf.refuseTransmit = true;
        try {
            probe(deaf).startTx();
            fail("an unconfirmed TX was reported as verified");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("QMX TX state was not confirmed"));
        }
        assertTrue(deaf.written.toString().endsWith("RX;SS0;"));
    }

    @Test
    public void aQdxIsSetUpWithItsIqAudioOffAndRefusesToReportAnUnconfirmedTx() throws IOException {
        SimulatedRig rig = new SimulatedRig("VN", "1_10", "OM", "QDX", "MD", "2", "FR", "0", "SP", "0", "RT", "0",
                "FW", "3000", "Q1", "0", "Q3", "1", "Q4", "20", "Q5", "20", "Q6", "0", "Q9", "1", "AG", "60");
        RadioControl2 radio = probe(rig);
        assertEquals(RigModel.QDX, radio.getModel());
        RadioStatus2 before = radio.detectModel();
        assertEquals("VOX is enabled", before.verification.reason);
        radio.applyExplicitState(before);
        // The QDX setup turns Q9 off and raises Q4 and Q5 from 20 to 40 and 30. readState(false)
        // is called twice, once for the message and once for the check.
        assertTrue(radio.readState(false).verification.reason, radio.readState(false).hasNoError());
        assertEquals("0", rig.values.get("Q9"));
        assertEquals("40", rig.values.get("Q4"));
        assertEquals("30", rig.values.get("Q5"));

        rig.refuseTransmit = true;
        try {
            radio.startTx();
            fail("an unconfirmed TX was reported as verified");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("QDX TX state was not confirmed"));
        }
        // Unlike the QMX path, the QDX cleanup after a refused transmit ends with RX alone.
        assertTrue(rig.written.toString().endsWith("RX;"));
    }

    @Test
    public void aSerialRadioThatNamesNeitherIsNotTakenForAQrpLabsRig() {
        SimulatedRig other = new SimulatedRig("VN", "2_00", "OM", "XX");
        try {
            // VN 2_00 and OM XX match neither QRP Labs model, so no driver is built and the exact
            // IOException message is expected.
            BelletoUtils.openQrpLabsRadio(other.port());
            fail("an unidentified radio got a QRP Labs driver");
        } catch (Exception expected) {
            assertTrue(expected instanceof IOException);
            assertEquals("Serial radio did not identify itself as a QRP Labs QMX or QDX.", expected.getMessage());
        }
    }

    @Test
    public void aQdxReceiveAudioGainBelowTenIsSentAsTwoDigits() throws IOException {
        SimulatedRig rig = new SimulatedRig("VN", "1_10", "OM", "QDX", "MD", "2", "FR", "0", "SP", "0", "RT", "0",
                "FW", "3000", "Q1", "0", "Q3", "1", "Q4", "20", "Q5", "20", "Q6", "0", "Q9", "1", "AG", "60");
        RadioControl2 radio = probe(rig);
        // The level is returned unchanged and sent zero-padded to two digits, so 5 becomes AG05.
        assertEquals(5, radio.setAudioOutputLevel(5));
        assertTrue(rig.written.toString(), rig.written.toString().contains("AG05;"));
    }
}
