package app.belleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standins.StartedApp;
import unnamed.PageType;
import unnamed.WaterfallView;

/**
 * The WATERFALL page with the stand-in IC-7300 receiving: the waterfall draws the radio's audio, a
 * tap on it sets the TX offset, Lock keeps it, and Find spot analyses the received audio for a
 * quiet offset.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterfallFromScreenTest {
    @Test
    public void theWaterfallDrawsTheAudioSetsTheOffsetAndFindsAQuietSpot() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (StartedApp app = StartedApp.start("K1ABC")) {
            MainActivity activity = app.activity;
            app.radio.audio.schedule("0 FT8 1000 0 CQ W9XYZ EN34\n1 FT8 1000 0 CQ W9XYZ EN34");
            activity.views.workspace.tabButtons.get(PageType.WATERFALL).performClick();
            app.idle();
            WaterfallView waterfall = activity.views.waterfall;
            waterfall.layout(0, 0, 1000, 400);
            assertTrue(app.runUntil(Duration.ofSeconds(20), () -> waterfall.waterfallBuffer.count > 10));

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

            // Find spot over both parities, once a slot has been heard.
            assertTrue(app.runUntil(Duration.ofSeconds(35), () -> activity.spotTracker.recordCount() > 0));
            activity.audioSlotFinder.findSpotButton.performClick();
            AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(chooser).clickOnItem(2);
            assertTrue(app.runUntil(Duration.ofSeconds(20), () -> !activity.audioSlotFinder.analyzing));
            // The analysis of the heard windows ends in the finder's result dialog.
            app.idle();
            assertTrue(activity.audioSlotFinder.dialog != chooser && activity.audioSlotFinder.dialog.isShowing());
        }
    }
}
