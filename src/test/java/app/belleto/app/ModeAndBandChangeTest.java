/*
 * Drives the mode controller of a freshly created activity. Mode changes are checked for
 * acceptance, for their effect on the controller, the activity's queue and the stored "mode"
 * preference, and for refusal while the transmit coordinator's worker runs or a transmit is
 * pending. Frequency updates are checked for the band they map to and for how often the queue
 * counts a band change. Each test starts from a new activity built in startActivity, so FT8 is the
 * mode in force at the start.
 */
package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Band;
import unnamed.FrequencyChangeResult;
import unnamed.FtMode;
import unnamed.FtModeController;

/**
 * Switching between FT8 and FT4 and following the radio to another band, through the mode
 * controller that the start builds for the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ModeAndBandChangeTest {
    private MainActivity activity;
    private FtModeController modes;
    private SharedPreferences preferences;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        modes = activity.ftModeController;
        // The mode is read back from this preference store to prove that a change persisted.
        preferences = activity.getSharedPreferences("radio_io_harness", 0);
    }

    @Test
    public void theModeChangesAndIsRemembered() {
        assertSame(FtMode.FT8, modes.currentMode);
        // The result reports whether the request was accepted, whether a new mode was actually
        // entered, and a log line describing the change.
        FrequencyChangeResult result = modes.changeMode(0L, FtMode.FT4);

        assertTrue(result.accepted);
        assertTrue(result.entered);
        assertEquals("digital mode changed to FT4", result.logLine);
        assertSame(FtMode.FT4, modes.currentMode);
        // The queue follows the mode as well as the controller, so both must show FT4.
        assertSame(FtMode.FT4, activity.queue.band);
        assertEquals("FT4", preferences.getString("mode", ""));

        // Choosing the mode in force changes nothing but is still accepted.
        FrequencyChangeResult again = modes.changeMode(0L, FtMode.FT4);
        assertTrue(again.accepted);
        assertFalse(again.entered);
    }

    @Test
    public void theModeStaysWhileCqRunsOrATransmitIsPending() {
        // Setting the flag directly makes CQ appear to run without a real CQ cycle.
        activity.txCoordinator.worker.running = true;
        FrequencyChangeResult duringCq = modes.changeMode(0L, FtMode.FT4);
        assertFalse(duringCq.accepted);
        assertEquals("Stop CQ and wait for it to finish before changing FT mode.", duringCq.message);

        // Clearing running leaves pending as the only busy signal, so the transmit message is tied
        // to pending alone.
        activity.txCoordinator.worker.running = false;
        activity.txCoordinator.pending = true;
        FrequencyChangeResult duringTx = modes.changeMode(0L, FtMode.FT4);
        assertFalse(duringTx.accepted);
        assertEquals("Cannot change FT mode while transmit is active.", duringTx.message);
        // Neither refused request changed the mode or wrote the preference.
        assertSame(FtMode.FT8, modes.currentMode);
        assertEquals("", preferences.getString("mode", ""));
    }

    @Test
    public void theBandFollowsTheRadiosFrequency() {
        // The count is taken as a baseline because startup may already have changed bands, so the
        // test checks differences rather than absolute values.
        long changes = activity.queue.bandChanges;
        assertSame(Band.B20, modes.updateFrequency(14_074_000L, 0L));
        assertSame(Band.B20, activity.queue.currentBand);
        assertEquals(changes + 1, activity.queue.bandChanges);

        // Another frequency in the same band keeps the queue's band.
        assertSame(Band.B20, modes.updateFrequency(14_080_000L, 0L));
        assertEquals(changes + 1, activity.queue.bandChanges);

        // 7 074 000 Hz maps to B40, the second counted change.
        assertSame(Band.B40, modes.updateFrequency(7_074_000L, 0L));
        assertSame(Band.B40, activity.queue.currentBand);
        assertEquals(changes + 2, activity.queue.bandChanges);
        // The receive history's version ends as the last frequency passed in.
        assertEquals(7_074_000L, activity.receiveHistory.getVersion());
    }
}
