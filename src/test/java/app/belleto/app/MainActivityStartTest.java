package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.ActivityBinding;
import unnamed.CqPlan;

/** The app's start, and what the started activity hands on to its jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    // Only onCreate runs: the tasks the attach posts to the main thread wait for the operating
    // screen's radio panel, which is not built yet.
    @Test
    public void startAttachesTheSharedBindingAndTransmitControl() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        assertNotNull(activity.txController);
        assertSame(activity.txCoordinator, activity.txController.coordinator);
        ActivityBinding binding = (ActivityBinding) activity.controllers.ui;
        assertSame(binding, activity.services.dispatcher);
        // The attach ran to its end: the station profile and the audio setup's TX telemetry exist.
        assertNotNull(activity.stationProfile);
        assertNotNull(activity.powerSwrMonitor);
    }

    @Test
    public void autoCqPlanFillsTheTemplateFromTheStationAndWatchdog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.stationProfile.saveStation("k1abc", "fn42ab", "");
        activity.preferences.edit().putString("cq_message", "CQ POTA {CALL} {GRID}").putInt("cq_watchdog", 150).commit();
        CqPlan plan = activity.autoCq.plan();
        assertEquals("CQ POTA K1ABC FN42", plan.runner.message);
        // The watchdog is clamped to 100 calls.
        assertEquals(100, plan.maxCalls);
        assertEquals(100, plan.runner.totalCycles);
        assertSame(plan.runner.session, activity.controllers.cqController);
    }
}
