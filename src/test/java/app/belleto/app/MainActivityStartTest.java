package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.StartedApp;
import unnamed.ActivityBinding;
import unnamed.ConnectionState;
import unnamed.CqPlan;
import unnamed.LogbookRepository;
import unnamed.MainViewHolder;
import unnamed.OperatorId;
import unnamed.PageType;
import unnamed.WorkspaceController;

/** The app's start, and what the started activity hands on to its jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    // The start as the README's start runs it, with its stand-ins (StartedApp): the operating
    // screen is shown, the radio panel's first scan lists the stand-in radio's USB CAT device and
    // its USB audio codec, the state restore puts the saved TX slot on the slot spinner, and with
    // no callsign saved the operator is asked for one; the startup pass runs on once it is saved.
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
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(prompt.isShowing());
            // Its show step (which binds Save) runs on the main thread after the show.
            app.idle();
            // A callsign saved in it lets the startup pass go on to its end.
            ViewGroup form = (ViewGroup) ((ViewGroup) prompt.findViewById(android.R.id.custom)).getChildAt(0);
            ((EditText) form.getChildAt(1)).setText("K1ABC");
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            app.runUntil(Duration.ofSeconds(10), () -> activity.spotPoller.polling);
            assertEquals("K1ABC", activity.stationProfile.callsign());
            assertTrue(activity.spotPoller.polling);
            // The STATION page shows it, and its Save keeps it.
            activity.views.workspace.tabButtons.get(PageType.STATION).performClick();
            app.idle();
            assertEquals("K1ABC", activity.views.callsignEdit.getText().toString());
            activity.views.workspace.container.findViewWithTag("workspace-save-settings").performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> !activity.views.mapController.busy));
            assertEquals("K1ABC", activity.stationProfile.callsign());
        }
    }

    // A returning operator's start runs the startup pass to its end (the spot polls and the data
    // backups start), and each workspace page opens from its tab with what its builder puts in it.
    @Test
    public void returningOperatorStartRunsThePassAndEachPageOpensFromItsTab() throws Exception {
        try (StartedApp app = StartedApp.start("K1ABC")) {
            MainActivity activity = app.activity;
            // The pass ran to its end: the backups are due, the spot polls started.
            assertTrue(activity.pollers.primary.scheduled && activity.pollers.secondary.scheduled);
            assertTrue(activity.spotPoller.polling);
            // Each page opens from its tab and shows what its builder puts in it; Operate shows the
            // operating views again, the decode list among them.
            WorkspaceController workspace = activity.views.workspace;
            PageType[] pages = {PageType.SPOTS, PageType.HF_CONDITIONS, PageType.RADIO, PageType.WATERFALL,
                    PageType.ACTIVATION, PageType.LOGBOOK, PageType.STATION, PageType.OPERATE};
            for (PageType page : pages) {
                workspace.tabButtons.get(page).performClick();
                app.idle();
                assertEquals(page, workspace.selected);
                ViewParent shown = pageContent(activity, page).getParent();
                while (shown != null && shown != workspace.container) {
                    shown = shown.getParent();
                }
                assertSame(page.name(), workspace.container, shown);
            }
            assertEquals(View.VISIBLE, activity.views.workspaceRow.getVisibility());
            // The main panel's menu button lists the pages too.
            activity.findViewById(R.id.main_menu_button).performClick();
            app.idle();
            assertEquals(pages.length, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
            // Five minutes on, the backups have run: the session's and the QSO log's, written on the
            // logbook's worker.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            File backups = new File(activity.getFilesDir(), "backups");
            for (int i = 0; i < 200 && periodicBackups(backups) < 2; i++) {
                Thread.sleep(50);
            }
            assertEquals(String.join(" ", backups.list()), 2, periodicBackups(backups));
        }
    }

    // A configuration change recreates the started activity: the radio runtime is kept open for
    // the new activity and handed to it (the same controller, still receiving), the workspace is
    // built again and its pages open.
    @Test
    public void recreatedActivityTakesUpTheRuntimeAndItsPages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (StartedApp app = StartedApp.start("K1ABC")) {
            assertTrue(app.runUntil(Duration.ofSeconds(30), () -> app.activity.radioSession.getMode() == ConnectionState.RX));
            Object controller = app.activity.radioSession.core.cache.transport;
            MainActivity activity = app.recreate();
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> activity.syncSession.attached));
            assertSame(app.activity.radioSession, activity.radioSession);
            assertSame(controller, activity.radioSession.core.cache.transport);
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> activity.radioSession.getMode() == ConnectionState.RX));
            // Once the new activity's startup pass has run, its pages open.
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> activity.spotPoller.polling));
            WorkspaceController workspace = activity.views.workspace;
            workspace.tabButtons.get(PageType.STATION).performClick();
            app.idle();
            assertEquals(PageType.STATION, workspace.selected);
            assertNotNull(workspace.container.findViewWithTag("workspace-save-settings"));
        }
    }

    private static int periodicBackups(File backups) {
        String[] names = backups.list((folder, name) -> name.contains("-periodic-")
                && (name.startsWith("belleto-session-") || name.startsWith("belleto-qso-log-")));
        return names == null ? 0 : names.length;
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
