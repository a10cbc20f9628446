package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standins.StartedApp;
import unnamed.ConnectionState;
import unnamed.FtMode;
import unnamed.PageType;
import unnamed.RxParityMode;
import unnamed.WaterfallView;

/**
 * The WATERFALL page with the stand-in IC-7300 receiving FT4: the waterfall draws the radio's
 * audio, a tap on it sets the TX offset, Lock keeps it, and Find spot, once three windows of each
 * parity are heard, recommends a quiet offset away from the stations heard, which picked becomes
 * the TX offset.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterfallFromScreenTest {
    @Test
    public void theWaterfallDrawsTheAudioSetsTheOffsetAndFindsAQuietSpot() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (StartedApp app = StartedApp.start("K1ABC")) {
            MainActivity activity = app.activity;
            assertTrue(app.runUntil(Duration.ofSeconds(20), () -> activity.radioSession.getMode() == ConnectionState.RX));
            activity.views.holdoverText.performClick();
            app.idle();
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(FtMode.FT4.ordinal());
            app.idle();
            StringBuilder stations = new StringBuilder();
            for (int slot = 0; slot < 20; slot++) {
                stations.append(slot).append(" FT4 1000 0 CQ W9XYZ EN34\n").append(slot).append(" FT4 1560 0 CQ K9ZZZ EN52\n");
            }
            app.radio.audio.schedule(stations.toString());
            activity.views.workspace.tabButtons.get(PageType.WATERFALL).performClick();
            app.idle();
            WaterfallView waterfall = activity.views.waterfall;
            waterfall.layout(0, 0, 1000, 400);
            assertTrue(app.runUntil(Duration.ofSeconds(40), () -> waterfall.waterfallBuffer.count > 10));

            // A tap at 40 % of the width: 200 + 0.4 * 2800 Hz.
            long now = SystemClock.uptimeMillis();
            waterfall.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 400f, 100f, 0));
            app.idle();
            MainPanelController panel = (MainPanelController) activity.ui.panel;
            assertEquals(1320, panel.getTxOffset());

            // The offset starts locked; Lock turns the lock off and on again, and the offset stays.
            Button lock = (Button) activity.views.pickerSet.lockButton;
            assertTrue(activity.views.pickerSet.isOffsetLocked());
            lock.performClick();
            app.idle();
            assertFalse(activity.views.pickerSet.isOffsetLocked());
            lock.performClick();
            app.idle();
            assertTrue(activity.views.pickerSet.isOffsetLocked());
            assertEquals(1320, panel.getTxOffset());

            // Find spot over both parities, once three windows of each have been heard.
            assertTrue(app.runUntil(Duration.ofSeconds(140), () -> activity.spotTracker.windowAnalyzer.hasEnoughWindows(RxParityMode.BOTH)));
            activity.audioSlotFinder.findSpotButton.performClick();
            AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(chooser).clickOnItem(2);
            assertTrue(app.runUntil(Duration.ofSeconds(20), () -> !activity.audioSlotFinder.analyzing));
            app.idle();
            // The result dialog's first recommendation ("1.  <offset> Hz  ...") is clear of both
            // stations, and picking it sets the TX offset.
            ArrayList<View> picks = new ArrayList<>();
            activity.audioSlotFinder.dialog.getWindow().getDecorView().findViewsWithText(picks, "1.  ", View.FIND_VIEWS_WITH_TEXT);
            Button best = (Button) picks.get(0);
            int offset = Integer.parseInt(best.getText().toString().split("  ")[1].replace(" Hz", ""));
            assertTrue(offset + " Hz", Math.abs(offset - 1000) > 150 && Math.abs(offset - 1560) > 150);
            best.performClick();
            app.idle();
            assertEquals(offset, panel.getTxOffset());
            // The status strip's offset cell shows it too.
            assertEquals(String.valueOf(offset), activity.views.titleText.getText().toString());
        }
    }
}
