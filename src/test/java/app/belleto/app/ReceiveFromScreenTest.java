package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standins.StartedApp;
import unnamed.ActivityBinding;
import unnamed.ConnectionState;
import unnamed.DispatchTask;
import unnamed.FtMode;
import unnamed.PageType;
import unnamed.SpotEntry;
import unnamed.StatusCoordinator;
import unnamed.TrafficFilter;

/**
 * Receiving from the screen with the stand-in IC-7300 connected: the stations it hears are decoded
 * into the decode list on the OPERATE page, where a long press shows a station's details, the
 * traffic filter narrows the rows and a tap works the station; with background receive on, leaving
 * the app starts the background receive service and receiving goes on; FT4 picked from the mode
 * chip is received from its next slot; and CW receive picked there decodes the radio's CW into the
 * status line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h914dp")
public class ReceiveFromScreenTest {
    private static final Duration SLOTS = Duration.ofSeconds(35);

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            SpotEntry row = (SpotEntry) list.getItemAtPosition(i);
            if (row.spot != null) rows.add(row.spot.message);
        }
        return rows;
    }

    // The message's row as the screen shows it: shown, with a size.
    static View shownRow(StartedApp app, ListView list, String message) {
        app.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            SpotEntry row = (SpotEntry) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            View view = list.getChildAt(i);
            if (row.spot != null && row.spot.message.equals(message)) {
                assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
                return view;
            }
        }
        throw new AssertionError(message + " is not on the screen");
    }

    @Test
    public void decodedRowsAreShownFilteredDetailedAndWorkedAndReceiveGoesOnInTheBackground() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (StartedApp app = StartedApp.start("K1ABC")) {
            MainActivity activity = app.activity;
            activity.stationProfile.saveStation("k1abc", "fn42ab", "");
            app.radio.audio.schedule("0 FT8 1500 -5 CQ W9XYZ EN34\n0 FT8 1000 -8 DL1ABC K9ZZZ -10\n"
                    + "1 FT8 1500 -5 CQ W9XYZ EN34\n1 FT8 1000 -8 DL1ABC K9ZZZ -12");
            // From another page, the button back to OPERATE is on the screen.
            activity.views.workspace.tabButtons.get(PageType.LOGBOOK).performClick();
            app.idle();
            View operate = activity.views.workspace.operateButton;
            assertTrue(operate.isShown() && operate.getWidth() > 0 && operate.getHeight() > 0);
            TextView gridCell = activity.views.statusLabel;
            TextView utcCell = activity.views.versionText;
            String utcBefore = utcCell.getText().toString();
            operate.performClick();
            ListView list = (ListView) activity.ui.decodePanel.callsignCache;
            assertTrue(app.runUntil(SLOTS, () -> rows(list).containsAll(List.of("CQ W9XYZ EN34", "DL1ABC K9ZZZ -10"))));
            // After the window the strip's UTC has moved on, beside the grid, each cell reading on its own.
            assertTrue(utcCell.getText().toString().matches("\\d\\d:\\d\\d:\\d\\dZ") && !utcCell.getText().toString().equals(utcBefore));
            assertEquals("FN42AB", gridCell.getText().toString());
            assertTrue(gridCell.getRight() - gridCell.getPaddingRight() < utcCell.getLeft());
            // Receive audio comes in: no "RX audio unavailable" line stands above the rows.
            for (int i = 0; i < list.getCount(); i++) {
                assertFalse(((SpotEntry) list.getItemAtPosition(i)).text.startsWith("RX audio unavailable"));
            }

            // A finger's long press on the station's row shows its details.
            View held = shownRow(app, list, "DL1ABC K9ZZZ -10");
            float x = held.getLeft() + held.getWidth() / 2f, y = held.getTop() + held.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            app.runFor(Duration.ofMillis(700));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            app.idle();
            Dialog details = ShadowDialog.getLatestDialog();
            assertTrue(details.isShowing());
            assertEquals("K9ZZZ", ((TextView) details.findViewById(R.id.station_details_callsign)).getText().toString());
            details.dismiss();

            // Once the finger is up the list updates again: the CQ filter leaves the CQs in the list.
            new DispatchTask(23, ((ActivityBinding) activity.controllers.ui).bridge, TrafficFilter.CQS).run();
            assertTrue(app.runUntil(SLOTS, () -> !rows(list).isEmpty() && !rows(list).contains("DL1ABC K9ZZZ -10")
                    && !rows(list).contains("DL1ABC K9ZZZ -12")));
            assertTrue(rows(list).contains("CQ W9XYZ EN34"));

            // Leaving the app with background receive on starts the service, and receiving goes on.
            activity.preferences.edit().putBoolean("background_receive", true).commit();
            app.controller.pause();
            app.radio.audio.schedule("0 FT8 800 -5 CQ VE3ABC FN03");
            assertEquals(BackgroundReceiveService.class.getName(),
                    shadowOf(activity).getNextStartedService().getComponent().getClassName());
            assertTrue(app.runUntil(SLOTS, () -> rows(list).contains("CQ VE3ABC FN03")));
            app.controller.resume();

            // With no grid saved, a tap on the row says so in the headline (read as it comes: the
            // spot poller's offline notice, posted after the resume, may replace it later).
            activity.stationProfile.saveStation("k1abc", "", "");
            shownRow(app, list, "CQ VE3ABC FN03").performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(1),
                    () -> activity.views.gpsText.getText().toString().equals("Set your grid before starting a QSO.")));
            activity.stationProfile.saveStation("k1abc", "fn42ab", "");
            // A tap on a CQ row works the station: it becomes the QSO's target.
            shownRow(app, list, "CQ VE3ABC FN03").performClick();
            app.runFor(Duration.ofMillis(300));
            assertEquals("VE3ABC", activity.qsoSession.targetCall());
        }
    }

    @Test
    public void ft4IsDecodedAfterTheModeChipPicksItAfterALongerFt8Run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (StartedApp app = StartedApp.start("K1ABC")) {
            MainActivity activity = app.activity;
            activity.views.workspace.tabButtons.get(PageType.OPERATE).performClick();
            ListView list = (ListView) activity.ui.decodePanel.callsignCache;
            assertTrue(app.runUntil(SLOTS, () -> activity.radioSession.getMode() == ConnectionState.RX));
            // Two FT8 windows first: the air keeps to the capture's time mapping from window to window.
            app.radio.audio.schedule("0 FT8 1500 -5 CQ W9XYZ EN34\n1 FT8 1500 -5 CQ W9XYZ EN34");
            assertTrue(app.runUntil(SLOTS.plusSeconds(15), () -> Collections.frequency(rows(list), "CQ W9XYZ EN34") == 2));
            // The spots page's options menu opened and closed, then a third FT8 window.
            activity.views.workspace.tabButtons.get(PageType.SPOTS).performClick();
            app.idle();
            activity.findViewById(R.id.spots_options).performClick();
            ShadowPopupMenu.getLatestPopupMenu().dismiss();
            activity.views.workspace.operateButton.performClick();
            app.radio.audio.schedule("0 FT8 1000 -5 CQ K9ZZZ EN52");
            assertTrue(app.runUntil(SLOTS, () -> rows(list).contains("CQ K9ZZZ EN52")));
            activity.views.holdoverText.performClick();
            app.idle();
            AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
            // A tap on an FT8 row that is handled after FT4 is picked says so in the headline.
            shownRow(app, list, "CQ K9ZZZ EN52").performClick();
            shadowOf(modes).clickOnItem(FtMode.FT4.ordinal());
            app.idle();
            assertEquals("That decoded row is from another mode or band. Select a current decode.",
                    activity.views.gpsText.getText().toString());
            // The FT4 slots that follow are decoded: the FT8 window under way is given up.
            app.radio.audio.schedule("0 FT4 1200 -5 CQ VE3ABC FN03\n0 FT4 1800 -5 CQ G4ABC IO91\n"
                    + "1 FT4 1200 -5 CQ VE3ABC FN03\n1 FT4 1800 -5 CQ G4ABC IO91");
            assertTrue(app.runUntil(Duration.ofSeconds(28), () -> rows(list).containsAll(List.of("CQ VE3ABC FN03", "CQ G4ABC IO91"))));
        }
    }

    @Test
    public void cwReceivePickedFromTheModeChipDecodesTheRadiosCwIntoTheStatusLine() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (StartedApp app = StartedApp.start("K1ABC")) {
            MainActivity activity = app.activity;
            StatusCoordinator status = (StatusCoordinator) activity.controllers.status;
            // The radio's receive audio comes in: FT8 receive waits for its window.
            assertTrue(app.runUntil(SLOTS, () -> status.detail.contains("FT8 window")));
            activity.views.holdoverText.performClick();
            app.idle();
            // CW receive is listed after the FT modes.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(FtMode.values().length);
            app.idle();
            // A 1 kHz tone keeps its phase when the capture's UTC mapping moves by Robolectric's
            // whole milliseconds between blocks.
            app.radio.audio.cw("CQ CQ DE W9XYZ W9XYZ K", 1000, 20);
            TextView detail = activity.views.networkText;
            boolean decoded = app.runUntil(Duration.ofSeconds(25), () -> detail.getText().toString().contains("W9XYZ"));
            assertTrue(status.detail, decoded && detail.isShown() && detail.getWidth() > 0);
        }
    }
}
