package app.belleto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StartedApp;
import unnamed.ActivityBinding;
import unnamed.Band;
import unnamed.ConnectionState;
import unnamed.PageType;
import unnamed.RadioSetupPanel;
import unnamed.RigModel;
import unnamed.WorkspacePage;

/**
 * The radio over USB CAT from the started app, with the stand-in IC-7300 attached: it is opened,
 * identified, set up and put in receive, and the choice is kept; a band picked on screen retunes
 * it; the radio panel's level controls, calibration buttons and RF power readback reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioLinkTest {
    private static final Duration CONNECT = Duration.ofSeconds(30);

    private static boolean receiving(StartedApp app) {
        return app.activity.radioSession.getMode() == ConnectionState.RX && app.activity.radioSession.isReceiving();
    }

    // The radio attached at the start is chosen, identified by the serial probe (an IC-7300 at CI-V
    // 94h), set up by its driver (data mode, DATA MOD from USB) and put in receive; its USB key is
    // saved. Unplugged, the session drops to disconnected; a radio plugged in again is probed
    // again (an IC-7610 at 98h is found there) and receives.
    @Test
    public void theAttachedRadioConnectsToReceiveAndFollowsUnplugAndReplug() throws Exception {
        try (StartedApp app = StartedApp.start(null)) {
            MainActivity activity = app.activity;
            assertTrue(activity.radioSession.describe(), app.runUntil(CONNECT, () -> receiving(app)));
            assertSame(RigModel.IC7300, activity.radioSession.currentStatus());
            assertArrayEquals(new int[] {0x01, 0x01}, app.radio.value(0x1A, 0x06));
            assertArrayEquals(new int[] {0x03}, app.radio.value(0x1A, 0x05, 0x00, 0x67));
            assertEquals(ActivityBinding.deviceKey(app.radio.device), activity.preferences.getString("usb_device_key", ""));

            UsbManager usb = activity.getSystemService(UsbManager.class);
            shadowOf(usb).removeUsbDevice(app.radio.device);
            activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, app.radio.device));
            assertTrue(app.runUntil(CONNECT, () -> activity.radioSession.getMode() == ConnectionState.DISCONNECTED));

            // What is plugged in now answers as an IC-7610 at its address 98h: the probe finds it there.
            app.radio.address = app.radio.reportedId = 0x98;
            app.radio.put(new int[] {0x1A, 0x05, 0x00, 0x92}, 0x00);         // DATA MOD: MIC
            app.radio.put(new int[] {0x1A, 0x05, 0x00, 0x82}, 0x01, 0x28);   // USB AF output level
            shadowOf(usb).addOrUpdateUsbDevice(app.radio.device, true);
            activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, app.radio.device));
            assertTrue(activity.radioSession.describe(), app.runUntil(CONNECT, () -> receiving(app)));
            assertSame(RigModel.IC7610, activity.radioSession.currentStatus());
            assertArrayEquals(new int[] {0x03}, app.radio.value(0x1A, 0x05, 0x00, 0x92));
        }
    }

    // After Stop all, the band chip opens the band picker; 40 m retunes the radio over CAT to the
    // FT8 dial frequency, and the CAT poll brings it into the app and onto the strip.
    @Test
    public void aBandPickedOnScreenRetunesTheRadio() throws Exception {
        try (StartedApp app = StartedApp.start(null)) {
            MainActivity activity = app.activity;
            assertTrue(app.runUntil(CONNECT, () -> receiving(app)
                    && "14.074".equals(activity.views.gridText.getText().toString())));
            Button stopAll = activity.getWindow().getDecorView().findViewWithTag("workspace-stop-all");
            assertTrue(stopAll.isShown() && stopAll.getWidth() > 0 && stopAll.getHeight() > 0);
            stopAll.performClick();
            activity.views.lockText.performClick();
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView bands = picker.getListView();
            int b40 = 0;
            while (!Band.B40.label.equals(bands.getItemAtPosition(b40))) b40++;
            shadowOf(picker).clickOnItem(b40);
            // 7.074 MHz in CI-V's BCD.
            assertTrue(app.runUntil(CONNECT, () -> app.radio.value(0x03)[2] == 0x07 && activity.queue.currentBand == Band.B40));
            assertArrayEquals(new int[] {0x00, 0x40, 0x07, 0x07, 0x00}, app.radio.value(0x03));
            assertEquals(7_074_000L, activity.radioSession.frequency);
            assertTrue(app.runUntil(CONNECT, () -> "7.074".equals(activity.views.gridText.getText().toString())));
            assertEquals("40m \u25be", activity.views.lockText.getText().toString());
        }
    }

    // On the radio page, opened from its tab: the connection shows the radio set up; in the audio
    // section the RF power shows the radio's readback (its setting 128 of 255 as 50 %), the receive
    // slider the USB AF output level the driver read (128) and the meter the codec's audio; RX +
    // raises the radio's level one step from there.
    @Test
    public void theRadioPageShowsTheRadioAndStepsItsReceiveLevel() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (StartedApp app = StartedApp.start("K1ABC")) {
            MainActivity activity = app.activity;
            RadioSetupPanel panel = activity.views.radioWorkspace;
            assertTrue(app.runUntil(CONNECT, () -> receiving(app)));
            activity.views.workspace.tabButtons.get(PageType.RADIO).performClick();
            assertTrue(app.runUntil(CONNECT, () -> panel.rxSlider.getProgress() == 128
                    && panel.rfPowerLabel.getText().toString().endsWith("(CAT readback)")
                    && panel.rxMeterEmptyLabel.getText().toString().startsWith("RX peak ")));
            assertTrue(panel.setupLabel.isShown());
            assertEquals("Ready", panel.setupLabel.getText().toString());
            assertEquals(View.GONE, ((View) panel.connectionPanel.noUsbText).getVisibility());

            WorkspacePage.SectionBuilder page = activity.getWindow().getDecorView().findViewWithTag("workspace-page");
            ((Button) page.sections.get(1).button).performClick();
            app.idle();
            assertEquals("TX power 50% (CAT readback)", panel.rfPowerLabel.getText().toString());
            assertEquals("USB RX output: 128/255 \u00b7 confirmed", panel.rxUnavailableLabel.getText().toString());
            assertTrue(panel.rxIncreaseButton.isShown() && panel.rxIncreaseButton.getWidth() > 0);
            panel.rxIncreaseButton.performClick();
            assertTrue(app.runUntil(CONNECT, () -> app.radio.value(0x1A, 0x05, 0x00, 0x60)[1] == 0x29));
            assertArrayEquals(new int[] {0x01, 0x29}, app.radio.value(0x1A, 0x05, 0x00, 0x60));
            app.runFor(Duration.ofSeconds(1));
            assertEquals("USB RX output: 129/255 \u00b7 confirmed", panel.rxUnavailableLabel.getText().toString());
        }
    }

    // On the radio page, Auto-set RX measures the codec's input at the levels it sets and leaves
    // the radio's USB AF output at the level it settled on; TX monitor arms the monitor of the
    // next transmission, which the diagnostic log records.
    @Test
    public void theCalibrationButtonsSetTheReceiveLevelAndArmTheTxMonitor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        try (StartedApp app = StartedApp.start(null)) {
            MainActivity activity = app.activity;
            RadioSetupPanel panel = activity.views.radioWorkspace;
            assertTrue(app.runUntil(CONNECT, () -> receiving(app)));
            activity.views.workspace.tabButtons.get(PageType.RADIO).performClick();
            app.runFor(Duration.ofSeconds(1));
            panel.rxRecalibrateButton.performClick();
            assertTrue(activity.calibration.status, app.runUntil(CONNECT, () -> activity.calibration.state == 3));
            assertTrue(activity.calibration.status, activity.calibration.status.startsWith("USB receive audio level 255 (was 128)"));
            // 255 in CI-V's BCD.
            assertArrayEquals(new int[] {0x02, 0x55}, app.radio.value(0x1A, 0x05, 0x00, 0x60));
            assertTrue(app.runUntil(CONNECT, () -> panel.rxSlider.getProgress() == 255));

            panel.txMonitorButton.performClick();
            assertEquals("The next normal TX will be monitored. BelleTo will not key the radio.",
                    ShadowToast.getTextOfLatestToast());
            assertTrue(app.runUntil(CONNECT, () -> {
                try {
                    return Files.readString(activity.diagnosticLog.file.toPath()).contains("TX_AUDIO_MONITOR|event=ARMED|model=IC");
                } catch (java.io.IOException e) {
                    return false;
                }
            }));
        }
    }
}
