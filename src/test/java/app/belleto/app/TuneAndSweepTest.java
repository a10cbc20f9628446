package app.belleto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standins.StartedApp;
import unnamed.Clock;
import unnamed.ClockController;
import unnamed.ConnectionState;
import unnamed.PageType;
import unnamed.Panel;
import unnamed.SettingsStore;
import unnamed.StationSetupPanel;
import unnamed.SweepReading;
import unnamed.SweepRun;
import unnamed.TxMeterDialog;

/**
 * The TX meter dialog of the started app, opened from the status strip's meter text: Tune runs
 * the stand-in IC-7300's built-in tuner and shows the power and SWR it reads; the SWR sweep keys
 * the radio across the band's allowed segments, inside the allocation catalogue's date window and
 * the U.S./Canadian operating area, and is refused outside them.
 */
@RunWith(RobolectricTestRunner.class)
public class TuneAndSweepTest {
    // 2027-01-15 00:00 UTC, inside the sweep catalogue's window; 2026-06-01, before it.
    private static final long INSIDE_WINDOW = 1_800_000_000_000L;
    private static final long BEFORE_WINDOW = 1_780_272_000_000L;

    @After
    public void resetClock() {
        ClockController.processClock = null;
        Clock.clock = Clock.defaultClock;
    }

    /** A returning U.S. operator whose UTC was set by hand earlier in this boot. */
    private static StartedApp startOperatingInTheUs(long utcMillis) throws Exception {
        return startOperating(utcMillis, "US");
    }

    private static StartedApp startOperating(long utcMillis, String jurisdiction) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ClockController.processClock = null;
        SharedPreferences settings = application.getSharedPreferences("radio_io_harness", 0);
        settings.edit().putString("operating_jurisdiction", jurisdiction).commit();
        new SettingsStore(settings, 1, false).saveManualTime(1, utcMillis, SystemClock.elapsedRealtimeNanos());
        StartedApp app = StartedApp.start("K1ABC");
        assertTrue(app.runUntil(Duration.ofSeconds(10), () -> app.activity.radioSession.getMode() == ConnectionState.RX));
        // The operator taps the meter text of the status strip.
        app.activity.views.detailText.performClick();
        assertTrue(app.activity.panels.txMeterDialog.dialog.isShowing());
        return app;
    }

    @Test
    public void tuneRunsTheRadiosTunerAndShowsThePowerAndSwrItReads() throws Exception {
        StartedApp app = startOperatingInTheUs(INSIDE_WINDOW);
        MainActivity activity = app.activity;
        TxMeterDialog meter = activity.panels.txMeterDialog;
        try {
            // The radio's tune capability is checked before Tune is offered.
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> meter.tuneButton.isEnabled()));
            assertTrue(meter.tuneButton.isShown() && meter.tuneButton.getWidth() > 0);
            meter.tuneButton.performClick();
            // On the FT8 calling frequency the operator is asked; they tune here.
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(20), () -> activity.tuneWorkflow.snapshot().state == 8));
            assertEquals("Tune completed · final observed SWR 1.69", activity.tuneWorkflow.snapshot().message);
            // The tuner keyed its carrier and kept its new match; the radio is back in receive.
            assertEquals(1, app.radio.value(0x1C, 0x01)[0]);
            assertEquals(0, app.radio.value(0x1C, 0x00)[0]);
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> activity.radioSession.getMode() == ConnectionState.RX));
            // The meters show the peaks the radio reported while tuning: 50 W at RF power 128 and
            // the antenna's SWR before the match.
            assertEquals(50.0, meter.primaryMeter.peak, 0.01);
            assertEquals(1.69, meter.secondaryMeter.peak, 0.01);
            // Once the peaks have expired the dialog keeps the tune's final reading and end message.
            app.runFor(Duration.ofSeconds(6));
            assertEquals("Tune completed · final observed SWR 1.69", meter.statusText.getText().toString());
            assertEquals("PWR 50.0 W", meter.primaryMeter.getContentDescription());
            assertEquals("SWR 1.69", meter.secondaryMeter.getContentDescription());
            // Auto tune stopped 0.7 s into the tuner's cycle: the radio is back in receive once its
            // cycle has ended, and no failure is shown.
            assertTrue(meter.autoTuneButton.isShown() && meter.autoTuneButton.getWidth() > 0);
            meter.autoTuneButton.performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> app.radio.keyed()));
            app.runFor(Duration.ofMillis(700));
            meter.autoTuneButton.performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> meter.autoTuneButton.getText().toString().equals(activity.getString(R.string.tx_meter_auto_tune))));
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> activity.radioSession.getMode() == ConnectionState.RX));
            assertFalse(app.radio.keyed());
            assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        } finally {
            app.close();
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h914dp")
    public void theSweepStepsTheBandAndDrawsTheSwrItReads() throws Exception {
        StartedApp app = startOperatingInTheUs(INSIDE_WINDOW);
        MainActivity activity = app.activity;
        TxMeterDialog meter = activity.panels.txMeterDialog;
        try {
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> meter.swrSweepButton.isEnabled()));
            meter.swrSweepButton.performClick();
            Panel sweep = meter.swrSweepController;
            app.idle();
            sweep.startButton.performClick();
            // The sweep's worker sets the state before the summary, so the wait is for both.
            assertTrue(app.runUntil(Duration.ofSeconds(75), () -> activity.swrSweepController.state == 3
                    && !((SweepRun) activity.swrSweepController.results.get(0)).readings.isEmpty()
                    && activity.swrSweepController.statusMessage.startsWith("Measured 21 of 21 points.")));
            app.idle();
            // Each point was keyed and released on its own frequency inside 20 m's allowed segments.
            List<SweepReading> drawn = ((SweepRun) sweep.graphView.sweeps.get(0)).readings;
            Set<Long> frequencies = new HashSet<>();
            for (SweepReading reading : drawn) {
                assertTrue(reading.hasReading);
                assertEquals(1.69, reading.swr, 0.01);
                assertTrue(reading.frequencyHz >= 14_025_000L && reading.frequencyHz <= 14_350_000L);
                frequencies.add(reading.frequencyHz);
            }
            assertEquals(21, frequencies.size());
            assertEquals(42, app.radio.ptt.size());
            assertEquals(21, sweep.progressBar.getProgress());
            // The graph is within the dialog's visible area.
            app.runFor(Duration.ofMillis(100));
            Rect visible = new Rect();
            assertTrue(sweep.graphView.getGlobalVisibleRect(visible) && visible.height() == sweep.graphView.getHeight());
            // The radio is put back on its frequency and in receive.
            assertTrue(app.runUntil(Duration.ofSeconds(5), () -> activity.radioSession.getMode() == ConnectionState.RX));
            assertArrayEquals(new int[] {0x00, 0x40, 0x07, 0x14, 0x00}, app.radio.value(0x03));
        } finally {
            app.close();
        }
    }

    @Test
    public void aStationSavedWithAUsCallsignMaySweep() throws Exception {
        StartedApp app = startOperating(INSIDE_WINDOW, "");
        MainActivity activity = app.activity;
        TxMeterDialog meter = activity.panels.txMeterDialog;
        try {
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> String.valueOf(meter.swrSweepButton.getContentDescription())
                    .endsWith("available only for U.S. and Canadian operation.")));
            // The operator saves the station page with their callsign.
            activity.views.workspace.tabButtons.get(PageType.STATION).performClick();
            app.runFor(Duration.ofMillis(200));
            StationSetupPanel panel = activity.views.mapController;
            ((EditText) panel.controls[1]).setText("K1ABC");
            View save = activity.views.workspace.container.findViewWithTag("workspace-save-settings");
            assertTrue(save.isShown() && save.getWidth() > 0);
            save.performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(10), () -> meter.swrSweepButton.isEnabled()));
            meter.swrSweepButton.performClick();
            app.idle();
            meter.swrSweepController.startButton.performClick();
            assertTrue(app.runUntil(Duration.ofSeconds(20), () -> !app.radio.ptt.isEmpty()));
        } finally {
            app.close();
        }
    }

    @Test
    public void outsideTheCataloguesDateWindowTheSweepSaysWhyAndDoesNotTransmit() throws Exception {
        StartedApp app = startOperatingInTheUs(BEFORE_WINDOW);
        MainActivity activity = app.activity;
        TxMeterDialog meter = activity.panels.txMeterDialog;
        try {
            String reason = "The embedded sweep allocation catalog requires review before use.";
            assertTrue(app.runUntil(Duration.ofSeconds(10),
                    () -> String.valueOf(meter.swrSweepButton.getContentDescription()).endsWith(reason)));
            assertFalse(meter.swrSweepButton.isEnabled());
            meter.swrSweepButton.performClick();
            app.runFor(Duration.ofSeconds(1));
            assertNull(meter.swrSweepController.dialog);
            assertTrue(app.radio.ptt.isEmpty());
        } finally {
            app.close();
        }
    }
}
