package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.belleto.app.MainActivity;

/**
 * The automatic hunter's rules for the stations it answers: only a freshly heard CQ is answered,
 * and the queue keeps a heard station for 30 minutes. (Answering a CQ through to the log is
 * TransmitJobsTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class HunterAnswersCqTest {
    /** The started app with a station, a ready radio and K1ABC's CQ decoded slotsAgo slots back. */
    private static MainActivity startWithDecodedCq(int slotsAgo) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.stationProfile.saveStation("w9xyz", "en34ab", "");
        activity.preferences.edit().putString("qso_automation_level", "FULL").commit();
        // A radio is connected and ready; nothing is sent to it.
        activity.radioSession.core.cache.transport =
                new Ic718Radio(new UsbCatPort(null, null, null, null, null, false), 0x5E);
        activity.radioSession.core.cache.ready = true;
        long slot = (Clock.nowMillis() / 15_000L - slotsAgo) * 15_000L;
        activity.queue.processDecodes(Ft8Parser.parseSpots(slot, FtMode.FT8,
                "BP -10 0.20 1200 ~ CQ K1ABC FN42"), "W9XYZ", false);
        return activity;
    }

    // A station is answered only while fresh: one not heard in its last two slots is passed over.
    // The queue itself keeps a heard station for 30 minutes.
    @Test
    public void aCqHeardFourSlotsAgoIsNotAnsweredButStaysQueued() {
        MainActivity activity = startWithDecodedCq(4);

        new HunterStartTask((RuntimeServiceHub) activity.controllers.runtimeHub, 1).run();

        Hunter hunter = (Hunter) activity.controllers.hunter;
        assertTrue(hunter.running);
        assertEquals("", hunter.currentCall);
        assertNull(activity.txCoordinator.slot.getValue());
        assertEquals(QsoState.IDLE, activity.sequencer.state.currentStep());
        assertNotNull(activity.queue.getCallTarget("K1ABC"));
    }

    // Skipping the station being worked counts it attempted and redraws the TX window.
    @Test
    public void skippingTheCurrentStationCountsItAttempted() {
        MainActivity activity = startWithDecodedCq(1);
        new HunterStartTask((RuntimeServiceHub) activity.controllers.runtimeHub, 1).run();
        Hunter hunter = (Hunter) activity.controllers.hunter;
        assertEquals("K1ABC", hunter.currentCall);

        new HunterActionRunnable(new CqTransmitBridge((TxAudioHost) activity.components.txHost), 2).run();

        assertTrue(hunter.attemptedCalls.contains("K1ABC"));
        assertEquals("", hunter.currentCall);
    }

    @Test
    public void aStationNotHeardFor30MinutesLeavesTheQueue() {
        MainActivity activity = startWithDecodedCq(1);
        long later = (Clock.nowMillis() / 15_000L + 121) * 15_000L;
        activity.queue.processDecodes(Ft8Parser.parseSpots(later, FtMode.FT8,
                "BP -5 0.10 900 ~ CQ N0DEF EM10"), "W9XYZ", false);

        assertNull(activity.queue.getCallTarget("K1ABC"));
        assertNotNull(activity.queue.getCallTarget("N0DEF"));
    }
}
