package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.CivTransceiver;

/**
 * A Xiegu G90's built-in antenna tuner run over CAT: the tune session the radio hands out for
 * Tune, its start, the transmit it must see begin and end, and the radio put back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class G90AntennaTuneTest {
    /** A G90 on a CDC serial port (the stand-in CI-V radio at 70h, no bus echo) with its tuner. */
    static final class TunerG90 extends CivTransceiver {
        /** Receive-state reads for which the tuner still transmits its carrier; -1 while idle. */
        int tuneCarrierReads = -1;
        boolean tunerKeys = true;

        TunerG90() {
            super(0x70, false);
            echo = false;
            state.clear();
            put(new int[] {0x25, 0x00}, 0x00, 0x40, 0x07, 0x14, 0x00);        // 14.074 MHz
            put(new int[] {0x26, 0x00}, 0x01, 0x01, 0x01);                    // USB-D, filter 1
            put(new int[] {0x1C, 0x00}, 0x00);                                // receive
            put(new int[] {0x1C, 0x01}, 0x00);                                // tuner bypassed
            put(new int[] {0x0F}, 0x00);
            put(new int[] {0x16, 0x44}, 0x00);
            put(new int[] {0x14, 0x0A}, 0x01, 0x28);
            put(new int[] {0x15, 0x11}, 0x00, 0x00);
            put(new int[] {0x15, 0x12}, 0x00, 0x48);
            put(new int[] {0x15, 0x13}, 0x00, 0x00);
        }

        @Override
        protected void answer(int[] body) {
            if (Arrays.equals(body, new int[] {0x1C, 0x01, 0x02})) {
                // Tune: the tuner keys its carrier for a few reads, then drops back to receive
                // with the tuner on.
                if (tunerKeys) {
                    put(new int[] {0x1C, 0x01}, 0x02);
                    tuneCarrierReads = 3;
                }
                reply(0xFB);
            } else if (Arrays.equals(body, new int[] {0x1C, 0x00}) && tuneCarrierReads >= 0) {
                boolean carrier = tuneCarrierReads-- > 0;
                if (!carrier) put(new int[] {0x1C, 0x01}, 0x01);
                reply(0x1C, 0x00, carrier ? 1 : 0);
            } else {
                setOrRead(body);
            }
        }
    }

    private static RadioSession4 tune(TunerG90 rig) {
        return new XieguG90Radio2(rig.port(), 0x70, true, Boolean.TRUE).startTune(1, Band.B20);
    }

    @Test
    public void tuneRunsTheTunerAndKeepsTheNewMatch() throws IOException {
        TunerG90 rig = new TunerG90();
        RadioSession4 session = tune(rig);

        assertTrue(session.readRadioName().contains("G90 ATU transmit state verified"));
        assertEquals(0x02, rig.value(0x1C, 0x01)[0]); // tuning
        // The frequency stays put while the tuner transmits.
        try {
            session.setFrequency(14_080_000L);
            fail("retuned during the tuner's carrier");
        } catch (IOException expected) {
        }
        // Completion counts only once the carrier has been seen to end.
        try {
            session.onTuneComplete();
            fail("completed before the carrier ended");
        } catch (Exception expected) {
            assertTrue(expected instanceof IOException);
        }
        while (Boolean.TRUE.equals(session.readStatus().transmitting)) {
        }
        session.onTuneComplete();

        RadioStatusReport report = session.restoreState();
        assertEquals(0x01, rig.value(0x1C, 0x01)[0]);
        assertEquals(0x00, rig.value(0x1C, 0x00)[0]);
        assertTrue(report.summary(), report.isComplete());
        assertEquals("ATU cycle completed", report.service.text);
        assertEquals("verified", report.rxStatus.text);
        assertEquals("14074000 Hz", report.frequency.text);
        assertEquals("USB-D", report.mode.text);
        assertEquals("new built-in ATU match retained", report.tuner.text);
        // Restoring again hands back the same report without touching the radio.
        assertTrue(report == session.restoreState());
        try {
            session.readStatus();
            fail("used after restoration");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aTuneThatNeverKeysPutsTheTunerBackToBypass() throws IOException {
        TunerG90 rig = new TunerG90();
        rig.tunerKeys = false;
        RadioSession4 session = tune(rig);
        try {
            session.readRadioName();
            fail("a tune without carrier was accepted");
        } catch (IOException expected) {
            assertEquals("G90 accepted automatic Tune but did not enter transmit.", expected.getMessage());
        }
        // The tuner was switched on to tune; the radio goes back to bypass.
        assertEquals(0x01, rig.value(0x1C, 0x01)[0]);
        RadioStatusReport report = session.restoreState();
        assertEquals(0x00, rig.value(0x1C, 0x01)[0]);
        assertEquals("ATU transmit stopped", report.service.text);
        assertEquals(1, report.tuner.code);
        assertEquals("original built-in ATU bypass state restored", report.tuner.text);
    }

    @Test
    public void tuneNeedsReceiveOnTheTunedBand() {
        TunerG90 transmitting = new TunerG90();
        transmitting.put(new int[] {0x1C, 0x00}, 0x01);
        TunerG90 otherBand = new TunerG90();
        for (TunerG90 rig : new TunerG90[] {transmitting, otherBand}) {
            try {
                new XieguG90Radio2(rig.port(), 0x70, true, Boolean.TRUE)
                        .startTune(1, rig == otherBand ? Band.B40 : Band.B20);
                fail("tune started");
            } catch (Exception expected) {
                assertTrue(expected instanceof IOException);
            }
        }
    }
}
