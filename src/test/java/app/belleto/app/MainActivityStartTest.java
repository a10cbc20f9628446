package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import unnamed.ActivityBinding;
import unnamed.CqPlan;
import unnamed.MainViewHolder;
import unnamed.OperatorId;
import unnamed.PageType;
import unnamed.WorkspaceController;

/** The app's start, and what the started activity hands on to its jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    // The whole start (create, start, resume) and the tasks it posts to the main thread: the
    // operating screen is shown, the radio panel's first scan lists the attached USB radio, the
    // state restore puts the saved TX slot on the slot spinner, and with no callsign saved the
    // operator is asked for one.
    @Test
    public void startShowsTheOperatingScreenWithTheRadioAndTheSavedTxSlot() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice radio = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0xa34c, 2, 0, 0, "QRP Labs",
                "QDX", "1.0", new UsbConfiguration[0], "", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(radio, true);
        app.getSharedPreferences("radio_io_harness", 0).edit().putString("cq_slot", " odd ").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The device scan runs on its own thread and hands its result to the main thread.
        for (int i = 0; i < 100 && activity.inventory.usbAdapter.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ActivityBinding binding = (ActivityBinding) activity.controllers.ui;
        assertSame(binding, activity.services.dispatcher);
        assertSame(activity.txCoordinator, activity.txController.coordinator);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.views.root, content.getChildAt(0));
        // The radio panel's USB CAT spinner lists the radio, and the route selector sees it.
        assertSame(activity.audioRoutes.usbSpinner, activity.views.radioWorkspace.connectionPanel.catDevice);
        assertEquals(1, activity.audioRoutes.usbSpinner.getAdapter().getCount());
        assertEquals(List.of(radio), activity.audioRoutes.deviceLists().first);
        assertEquals(OperatorId.ODD, activity.views.slotSpinner.getSelectedItem());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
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
        // Each page opens from its tab and shows what its builder puts in it; Operate shows the
        // operating views again, the decode list among them.
        WorkspaceController workspace = activity.views.workspace;
        MainViewHolder views = activity.views;
        PageType[] pages = {PageType.SPOTS, PageType.HF_CONDITIONS, PageType.RADIO, PageType.WATERFALL,
                PageType.ACTIVATION, PageType.LOGBOOK, PageType.STATION, PageType.OPERATE};
        for (PageType page : pages) {
            workspace.tabButtons.get(page).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(page, workspace.selected);
            ViewParent shown = pageContent(activity, page).getParent();
            while (shown != null && shown != workspace.container) {
                shown = shown.getParent();
            }
            assertSame(page.name(), workspace.container, shown);
        }
        assertEquals(View.VISIBLE, views.workspaceRow.getVisibility());
        // The main panel's menu button lists the pages too.
        activity.findViewById(R.id.main_menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(pages.length, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }

    // What each page's builder puts in it; Operate is the operating views, with the decode list.
    private static View pageContent(MainActivity activity, PageType page) {
        MainViewHolder views = activity.views;
        return switch (page) {
            case SPOTS -> views.meterModel.map;
            case HF_CONDITIONS -> views.meterModel.pendingPanel;
            case RADIO -> views.radioWorkspace.connectionSection;
            case WATERFALL -> views.waterfall;
            case ACTIVATION -> (View) activity.qsoActionPanel.helper;
            case LOGBOOK -> views.workspace.container.findViewWithTag("logbook-tab-qsos");
            case STATION -> views.workspace.container.findViewWithTag("workspace-save-settings");
            case OPERATE -> (View) activity.ui.decodePanel.callsignCache;
        };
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
