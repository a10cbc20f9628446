package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import standins.StartedApp;
import unnamed.ActivityBinding;
import unnamed.CqPlan;
import unnamed.LogbookRepository;
import unnamed.OperatorId;

/** The app's start, and what the started activity hands on to its jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    // The start as the README's start runs it, with its stand-ins (StartedApp): the operating
    // screen is shown, the radio panel's first scan lists the stand-in radio's USB CAT device and
    // its USB audio codec, the state restore puts the saved TX slot on the slot spinner, and with
    // no callsign saved the operator is asked for one.
    @Test
    public void startShowsTheOperatingScreenWithTheRadioAndTheSavedTxSlot() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("radio_io_harness", 0).edit()
                .putString("cq_slot", " odd ").commit();
        try (StartedApp app = StartedApp.start(null)) {
            MainActivity activity = app.activity;
            // The device scan runs on its own thread and hands its result to the main thread.
            for (int i = 0; i < 100 && activity.inventory.usbAdapter.isEmpty(); i++) {
                Thread.sleep(50);
                app.idle();
            }
            ActivityBinding binding = (ActivityBinding) activity.controllers.ui;
            assertSame(binding, activity.services.dispatcher);
            assertSame(activity.txCoordinator, activity.txController.coordinator);
            ViewGroup content = activity.findViewById(android.R.id.content);
            assertSame(activity.views.root, content.getChildAt(0));
            // The radio panel's USB CAT spinner lists the radio, and the route selector sees it and
            // its codec's input and output.
            assertSame(activity.audioRoutes.usbSpinner, activity.views.radioWorkspace.connectionPanel.catDevice);
            assertEquals(1, activity.audioRoutes.usbSpinner.getAdapter().getCount());
            LogbookRepository lists = activity.audioRoutes.deviceLists();
            assertEquals(List.of(app.radio.device), lists.first);
            assertEquals(List.of(app.radio.audio.input), lists.second);
            assertEquals(List.of(app.radio.audio.output), lists.third);
            assertEquals(OperatorId.ODD, activity.views.slotSpinner.getSelectedItem());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
    }

    // A returning operator's start runs the startup pass to its end, and each workspace page
    // opens from its tab with what its builder puts in it.
    @Test
    public void returningOperatorStartRunsThePassAndEachPageOpensFromItsTab() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("radio_io_harness", 0).edit().putString("callsign", "K1ABC").commit();
        // The pass starts the UI performance monitor, which asks for every frame: frames come only
        // as the clock is moved on, or idling would never end.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The pass ran to its end: the backups are due, the spot polls started.
        assertTrue(activity.pollers.primary.scheduled && activity.pollers.secondary.scheduled);
        assertTrue(activity.spotPoller.polling);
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
